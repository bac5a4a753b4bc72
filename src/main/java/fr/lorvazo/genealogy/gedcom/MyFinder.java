package fr.lorvazo.genealogy.gedcom;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.gedcom4j.model.Family;
import org.gedcom4j.model.Gedcom;
import org.gedcom4j.model.Individual;
import org.gedcom4j.model.PersonalName;

/**
 * Classe de recherche de chaînes dans le fichier Gedcom.
 */
public class MyFinder {

	private final Gedcom g;

	public MyFinder(Gedcom gedcom) {
		this.g = gedcom;
	}

	/**
	 * Search through the GEDCOM individuals for records matching the given names.
	 *
	 * @param lastName  Name to search for in the surname field of the name structure; null means
	 *                  don't search by surname.
	 * @param firstName Name to search for in the given name field of the name structure; null
	 *                  means don't search by given name.
	 * @return A List of {@link Individual}s that match the supplied query data. If no match is
	 * found, the list is empty.
	 */
	public List<Individual> findByName(String lastName, String firstName) {
		List<Individual> result = new ArrayList<Individual>();
		String _surname = lastName;
		String _firstname = firstName;
		if (_surname != null) {
			// Query names are accent-stripped and lowercased here, and record names the same way
			// in nameCorresponds, so "Élodie" matches "elodie". A null argument is left null so
			// that part is not checked.
			_surname = StringUtils.stripAccents(_surname).toLowerCase();
		}
		if (_firstname != null) {
			_firstname = StringUtils.stripAccents(_firstname).toLowerCase();
		}

		for (Individual i : this.g.individuals.values()) {
			// if we find a match in that list, record it
			if (nameCorresponds(i, _surname, _firstname)) {
				result.add(i);
			}
		}

		return result;
	}

	public List<Family> findFamiliesByName(String lastName, String firstName) {
		List<Family> result = new ArrayList<Family>();
		String _surname = lastName;
		String _firstname = firstName;
		if (_surname != null) {
			_surname = StringUtils.stripAccents(_surname).toLowerCase();
		}
		if (_firstname != null) {
			_firstname = StringUtils.stripAccents(_firstname).toLowerCase();
		}

		for (Family f : this.g.families.values()) {
			// if we find a match in that list, record it
			if (nameCorresponds(f.husband, _surname, _firstname)) {
				result.add(f);
			} else if (nameCorresponds(f.wife, _surname, _firstname)) {
				result.add(f);
			}
		}

		return result;
	}

	/**
	 * Returns true if any one of the individual's names matches, and false for a null individual.
	 * Each part matches when it appears anywhere in the name, so "dup" matches "Dupont".
	 */
	private Boolean nameCorresponds(Individual individual, String surname, String given) {
		if (individual != null) {
			// Then for each of the individual's names, see if the components match the ones
			// provided
			for (PersonalName n : individual.names) {
				if ((surname == null || (n.surname != null && StringUtils.stripAccents(n.surname.value).toLowerCase()
														 .contains(surname)))
					&& (given == null || (n.givenName != null && StringUtils
							.stripAccents(n.givenName.value).toLowerCase().contains(given)))) {
					return true;
				}
				// Check the basic format to find the matching name, if any exists. Each part given
				// must match its whole part there; a null part matches any.
				if (n.basic != null && n.basic.toLowerCase().matches(
						(given == null ? ".*" : Pattern.quote(given) + " ") + "/" + (surname == null ? ".*" : Pattern.quote(surname)) + "/")) {
					return true;
				}
			}
		}
		return false;
	}

}
