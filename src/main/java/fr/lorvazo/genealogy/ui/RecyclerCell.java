package fr.lorvazo.genealogy.ui;

import fr.lorvazo.genealogy.gedcom.MyGedcom;

import org.gedcom4j.model.Association;
import org.gedcom4j.model.Event;
import org.gedcom4j.model.Individual;

/**
 * One cell of the details screens. The type picks the layout in DetailsRecyclerAdapter: 1 parent
 * or spouse, 2 focus individual, 3 section title, 4 child or sibling, 5 association, 6 event,
 * 7 family parent, 8 family child.
 */
public class RecyclerCell {

    public int type;
    public Individual person;
    public int relationStrId;
    public int titleStrId;
    public Event event;
    public Association asso;

    public RecyclerCell(int type, Individual person) {
        this.type = type;
        this.person = person;
    }

    public RecyclerCell(int type, Individual person, int relationStrId) {
        this(type, person);
        this.relationStrId = relationStrId;
    }

    public RecyclerCell(int type, int titleStrId) {
        this.type = type;
        this.titleStrId = titleStrId;
    }

    public RecyclerCell(int type, Event event) {
        this.type = type;
        this.event = event;
    }

    /**
     * The associated individual becomes the cell's person, so that the card shows it and a tap
     * finds it by xref.
     */
    public RecyclerCell(int type, Association asso) {
        this(type, MyGedcom.getInstance().getIndividual(asso.associatedEntityXref));
        this.asso = asso;
    }
}
