package fr.lorvazo.genealogy.gedcom;

import java.io.Serializable;
import java.util.Comparator;

import org.gedcom4j.comparators.IndividualByLastNameFirstNameComparator;
import org.gedcom4j.model.Family;

/**
 * Orders families by the husband's last name, then first name. Families with no husband come
 * last.
 */
public class FamilyByHusbandLastNameFirstNameComparator implements Comparator<Family>, Serializable {

	private static final long serialVersionUID = 1L;

	private final IndividualByLastNameFirstNameComparator byName = new IndividualByLastNameFirstNameComparator();

	@Override
	public int compare(Family f1, Family f2) {
		if (f1.husband == null || f2.husband == null) {
			return (f1.husband == null ? 1 : 0) - (f2.husband == null ? 1 : 0);
		}
		return byName.compare(f1.husband, f2.husband);
	}
}
