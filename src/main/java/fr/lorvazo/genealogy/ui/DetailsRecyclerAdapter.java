/*
 * Shows a mixed list of genealogy detail rows (parents, individuals, section titles, family
 * members, associations, events, and a family's parents and children) in a RecyclerView. Each
 * RecyclerCell carries a type code from 1 to 8. getItemViewType hands that code to RecyclerView,
 * onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder fills that
 * holder from the same cell. Person data is read through MyGedcom helpers. Taps on parent, family
 * and association rows go to the registered OnItemClickListener as TYPE_INDIV plus an xref, and
 * taps on an event's image go to the MainActivity held as the adapter's context.
 */
package fr.lorvazo.genealogy.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.lorvazo.genealogy.MainActivity;
import fr.lorvazo.genealogy.R;
import fr.lorvazo.genealogy.gedcom.MyGedcom;

import java.io.File;
import java.util.List;

import org.gedcom4j.model.FamilyEvent;
import org.gedcom4j.model.FamilyEventType;
import org.gedcom4j.model.IndividualEvent;
import org.gedcom4j.model.IndividualEventType;
import org.gedcom4j.model.Note;

/**
 * Every row kind is served by this one adapter, keyed on RecyclerCell.type. Each bind sets both
 * the shown and hidden state of every optional view, because RecyclerView reuses holders and a
 * view left untouched would keep the previous cell's text, visibility or padding.
 */
public class DetailsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type passed to OnItemClickListener when the tapped item opens an individual.
     */
    public static final int TYPE_INDIV = 1;
    /**
     * The constructor stores the caller's list reference here, so later changes to that list are
     * seen by the adapter. The caller must still notify the adapter for RecyclerView to redraw.
     */
    public List<RecyclerCell> list;
    /**
     * Read when a row is tapped, not when it is bound, so a listener set after binding still
     * receives taps on rows already on screen. It stays null until setOnItemClickListener is
     * called.
     */
    OnItemClickListener mItemClickListener;
    /**
     * Used to look up resources, resolve and decode media files, and, on event image taps, cast to
     * MainActivity. A tap on an event image therefore needs this context to be a MainActivity
     * instance.
     */
    Context context;

    /**
     * Replaces any previous listener. Passing null makes later taps on parent, family and
     * association rows do nothing, because each click handler checks for null first.
     */
    public void setOnItemClickListener(OnItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }

    /**
     * Callback for row taps. Every call made in this adapter passes TYPE_INDIV, so the xref always
     * names the individual to open.
     */
    public interface OnItemClickListener {
        /**
         * For association rows the xref is the associated entity's xref from the association
         * record. For parent and family rows it is the xref of the person shown.
         */
        void onItemClick(int viewType, String xref);
    }

    /**
     * Items are neither sorted nor filtered: position n in the RecyclerView is element n of
     * objects. A null list is accepted here, and getItemCount then reports zero rows.
     */
    public DetailsRecyclerAdapter(Context context, List<RecyclerCell> objects) {
        this.context = context;
        list = objects;
    }

    /**
     * The viewType received here is the value getItemViewType returned, that is, the cell's own
     * type code. Only codes 1 to 8 get a layout and holder, so every RecyclerCell.type in the list
     * must lie in that range.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null when viewType matches none of the cases below.
        RecyclerView.ViewHolder holder = null;
        View view;

        // Each case pairs one layout with one holder class. onBindViewHolder casts by the same
        // code, so changing a pairing here requires the matching change to the cast there.
        switch (viewType) {
            case 1: // parent
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.individual_item_parent, null);
                holder = new ParentViewHolder(view);
                break;
            case 2: // individual
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.individual_item_individual, null);
                holder = new IndividualViewHolder(view);
                break;
            case 3: // title
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.individual_item_title, null);
                holder = new TitleViewHolder(view);
                break;
            case 4: // family
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.individual_item_family, null);
                holder = new FamilyViewHolder(view);
                break;
            case 5: // asso
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.individual_item_asso, null);
                holder = new AssoViewHolder(view);
                break;
            case 6: // event
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.individual_item_event, null);
                holder = new EventViewHolder(view);
                break;
            case 7: // parent (family activity)
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.family_item_parent, null);
                holder = new FamilyParentViewHolder(view);
                break;
            case 8: // children (family activity)
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.family_item_child, null);
                holder = new FamilyChildViewHolder(view);
                break;
        }
        return holder;
    }

    /**
     * Fills the holder at this position from its RecyclerCell. The switch on recyclerCell.type
     * picks the same branch that created the holder, because both come from the same cell's type.
     * Each branch resets the visibility of every optional view it touches, so a recycled holder
     * never shows stale data.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        // Declared final so the anonymous click listeners below can capture it. Each bind installs
        // fresh listeners, so a recycled row reports the cell now bound, not an earlier one.
        final RecyclerCell recyclerCell = list.get(position);

        switch (recyclerCell.type) {
            case 1: // Parent (individual activity)
                final ParentViewHolder parentViewHolder = (ParentViewHolder) vh;

                // Takes the first usable media file of the person's multimedia list. The photo
                // view is hidden when there is none.
                File imgFileParent = MyGedcom.getFirstMedia(context, recyclerCell.person.multimedia);
                if (imgFileParent != null) {
                    // decodeImage returns null when the file cannot be decoded, and the photo view
                    // is then shown with no image.
                    Bitmap bitmap = MyGedcom.decodeImage(context, imgFileParent.getAbsolutePath());
                    parentViewHolder.mainPhoto.setImageBitmap(bitmap);
                    parentViewHolder.mainPhoto.setVisibility(View.VISIBLE);
                } else {
                    parentViewHolder.mainPhoto.setVisibility(View.GONE);
                }
                // The relation label shown above the parent's name comes from the cell, not from
                // the person record.
                parentViewHolder.relation.setText(recyclerCell.relationStrId);
                parentViewHolder.name.setText(MyGedcom.formattedName(recyclerCell.person, true));
                String occupationParent = MyGedcom.getOccupation(recyclerCell.person);
                // With an occupation line under the name, the name's bottom padding is cut to a
                // quarter of its top padding (integer division: a top of 20 px gives a bottom of 5
                // px, a top of 10 px gives 2 px). Without one, the bottom padding is set back to
                // equal the top, undoing any cut left on a recycled view.
                if (occupationParent != null) {
                    parentViewHolder.name.setPadding(
                            parentViewHolder.name.getPaddingLeft(),
                            parentViewHolder.name.getPaddingTop(),
                            parentViewHolder.name.getPaddingRight(),
                            parentViewHolder.name.getPaddingTop() / 4);
                    parentViewHolder.occupation.setText(occupationParent);
                    parentViewHolder.occupation.setVisibility(View.VISIBLE);
                } else {
                    parentViewHolder.name.setPadding(
                            parentViewHolder.name.getPaddingLeft(),
                            parentViewHolder.name.getPaddingTop(),
                            parentViewHolder.name.getPaddingRight(),
                            parentViewHolder.name.getPaddingTop());
                    parentViewHolder.occupation.setVisibility(View.GONE);
                }
                // Any person for whom isMale is false, whatever the cause, gets the pink
                // background. Parent, family and association rows use the lighter blue 500 and
                // pink A200, while individual and family-activity rows use blue 900 and pink A700.
                if (MyGedcom.isMale(recyclerCell.person)) {
                    parentViewHolder.item.setBackgroundResource(R.color.material_blue_500);
                } else {
                    parentViewHolder.item.setBackgroundResource(R.color.material_pink_A200);
                }

                parentViewHolder.item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mItemClickListener != null) {
                            // Parent cells report TYPE_INDIV with the parent's xref. The null
                            // check ignores taps made before a listener is set.
                            mItemClickListener.onItemClick(TYPE_INDIV, recyclerCell.person.xref);
                        }
                    }
                });
                break;
            case 2: // Individual
                // Individual rows show the same photo, name and occupation as parent rows, plus
                // birth, death and marriage or children summaries, but they are not tappable.
                final IndividualViewHolder individualViewHolder = (IndividualViewHolder) vh;

                File imgFileIndividual = MyGedcom.getFirstMedia(context, recyclerCell.person.multimedia);
                if (imgFileIndividual != null) {
                    Bitmap bitmap = MyGedcom.decodeImage(context, imgFileIndividual.getAbsolutePath());
                    individualViewHolder.mainPhoto.setImageBitmap(bitmap);
                    individualViewHolder.mainPhoto.setVisibility(View.VISIBLE);
                } else {
                    individualViewHolder.mainPhoto.setVisibility(View.GONE);
                }

                individualViewHolder.name.setText(MyGedcom.formattedName(recyclerCell.person, true));
                String occupation = MyGedcom.getOccupation(recyclerCell.person);
                if (occupation != null) {
                    individualViewHolder.name.setPadding(
                            individualViewHolder.name.getPaddingLeft(),
                            individualViewHolder.name.getPaddingTop(),
                            individualViewHolder.name.getPaddingRight(),
                            individualViewHolder.name.getPaddingTop() / 4);
                    individualViewHolder.occupation.setText(occupation);
                    individualViewHolder.occupation.setVisibility(View.VISIBLE);
                } else {
                    individualViewHolder.name.setPadding(
                            individualViewHolder.name.getPaddingLeft(),
                            individualViewHolder.name.getPaddingTop(),
                            individualViewHolder.name.getPaddingRight(),
                            individualViewHolder.name.getPaddingTop());
                    individualViewHolder.occupation.setVisibility(View.GONE);
                }

                if (MyGedcom.isMale(recyclerCell.person)) {
                    individualViewHolder.item.setBackgroundResource(R.color.material_blue_900);
                } else {
                    individualViewHolder.item.setBackgroundResource(R.color.material_pink_A700);
                }

                // The date string is tested only for length, so getEventDate is expected to return
                // an empty string rather than null when there is no birth date. The hint label is
                // hidden along with the date so no empty caption remains.
                String birthDate = MyGedcom.getEventDate(recyclerCell.person, IndividualEventType.BIRTH, true);
                if (birthDate.length() > 0) {
                    individualViewHolder.birthDate.setText(birthDate);
                    individualViewHolder.birthDate.setVisibility(View.VISIBLE);
                    individualViewHolder.birthHint.setVisibility(View.VISIBLE);
                } else {
                    individualViewHolder.birthDate.setVisibility(View.GONE);
                    individualViewHolder.birthHint.setVisibility(View.GONE);
                }

                // The death row is shown whenever isDead is true, with whatever string
                // getEventDate returns, even an empty one. Unlike the birth row, it is not gated
                // on the date's length.
                if (MyGedcom.isDead(recyclerCell.person)) {
                    String deathDate = MyGedcom.getEventDate(recyclerCell.person, IndividualEventType.DEATH, true);
                    individualViewHolder.deathDate.setText(deathDate);
                    individualViewHolder.deathDate.setVisibility(View.VISIBLE);
                    individualViewHolder.deathHint.setVisibility(View.VISIBLE);
                } else {
                    individualViewHolder.deathDate.setVisibility(View.GONE);
                    individualViewHolder.deathHint.setVisibility(View.GONE);
                }

                // Four outcomes: married with children gives the married_n_children plural,
                // married without children gives married_no_child, unmarried with children gives
                // n_children, and neither hides the line. For example, married with 2 children
                // calls getQuantityString(married_n_children, 2, 2). The first 2 picks the plural
                // form and the second fills its number.
                Boolean married = MyGedcom.isMarried(recyclerCell.person);
                int numChildren = MyGedcom.numChildren(recyclerCell.person);
                if (married && numChildren > 0) {
                    individualViewHolder.marriedChildren.setText(context.getResources().getQuantityString(R.plurals.married_n_children, numChildren, numChildren));
                    individualViewHolder.marriedChildren.setVisibility(View.VISIBLE);
                } else if (married) {
                    individualViewHolder.marriedChildren.setText(R.string.married_no_child);
                    individualViewHolder.marriedChildren.setVisibility(View.VISIBLE);
                } else if (numChildren > 0) {
                    individualViewHolder.marriedChildren.setText(context.getResources().getQuantityString(R.plurals.n_children, numChildren, numChildren));
                    individualViewHolder.marriedChildren.setVisibility(View.VISIBLE);
                } else {
                    individualViewHolder.marriedChildren.setVisibility(View.GONE);
                }

                // Clears any click handler on the row, so taps on an individual row reach no
                // OnItemClickListener.
                individualViewHolder.item.setOnClickListener(null);
                break;
            case 3: // title
                TitleViewHolder titleViewHolder = (TitleViewHolder) vh;
                // Title rows carry only a heading and need no other reset, since nothing else in
                // them is optional.
                titleViewHolder.title.setText(recyclerCell.titleStrId);
                break;
            case 4: // family
                // Family rows bind like parent rows, with the same photo, name, occupation
                // padding, colours and tap behaviour, but they have no relation label.
                final FamilyViewHolder familyViewHolder = (FamilyViewHolder) vh;

                File imgFileFamily = MyGedcom.getFirstMedia(context, recyclerCell.person.multimedia);
                if (imgFileFamily != null) {
                    Bitmap bitmap = MyGedcom.decodeImage(context, imgFileFamily.getAbsolutePath());
                    familyViewHolder.mainPhoto.setImageBitmap(bitmap);
                    familyViewHolder.mainPhoto.setVisibility(View.VISIBLE);
                } else {
                    familyViewHolder.mainPhoto.setVisibility(View.GONE);
                }
                familyViewHolder.name.setText(MyGedcom.formattedName(recyclerCell.person, true));
                String occupationFamily = MyGedcom.getOccupation(recyclerCell.person);
                if (occupationFamily != null) {
                    familyViewHolder.name.setPadding(
                            familyViewHolder.name.getPaddingLeft(),
                            familyViewHolder.name.getPaddingTop(),
                            familyViewHolder.name.getPaddingRight(),
                            familyViewHolder.name.getPaddingTop() / 4);
                    familyViewHolder.occupation.setText(occupationFamily);
                    familyViewHolder.occupation.setVisibility(View.VISIBLE);
                } else {
                    familyViewHolder.name.setPadding(
                            familyViewHolder.name.getPaddingLeft(),
                            familyViewHolder.name.getPaddingTop(),
                            familyViewHolder.name.getPaddingRight(),
                            familyViewHolder.name.getPaddingTop());
                    familyViewHolder.occupation.setVisibility(View.GONE);
                }
                if (MyGedcom.isMale(recyclerCell.person)) {
                    familyViewHolder.item.setBackgroundResource(R.color.material_blue_500);
                } else {
                    familyViewHolder.item.setBackgroundResource(R.color.material_pink_A200);
                }

                // Reports the shown person's xref, like parent rows.
                familyViewHolder.item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mItemClickListener != null) {
                            mItemClickListener.onItemClick(TYPE_INDIV, recyclerCell.person.xref);
                        }
                    }
                });
                break;
            case 5: // asso
                // Association rows show the associated person's photo and name, the relationship
                // text, and the association's notes.
                final AssoViewHolder assoViewHolder = (AssoViewHolder) vh;

                File imgFileAsso = MyGedcom.getFirstMedia(context, recyclerCell.person.multimedia);
                if (imgFileAsso != null) {
                    Bitmap bitmap = MyGedcom.decodeImage(context, imgFileAsso.getAbsolutePath());
                    assoViewHolder.mainPhoto.setImageBitmap(bitmap);
                    assoViewHolder.mainPhoto.setVisibility(View.VISIBLE);
                } else {
                    assoViewHolder.mainPhoto.setVisibility(View.GONE);
                }

                assoViewHolder.name.setText(MyGedcom.formattedName(recyclerCell.person, true));
                String mainOccupation = MyGedcom.getOccupation(recyclerCell.person);
                if (mainOccupation != null) {
                    assoViewHolder.name.setPadding(
                            assoViewHolder.name.getPaddingLeft(),
                            assoViewHolder.name.getPaddingTop(),
                            assoViewHolder.name.getPaddingRight(),
                            assoViewHolder.name.getPaddingTop() / 4);
                    // In association rows the view called relation holds the person's occupation.
                    // The association's relationship text goes into title below.
                    assoViewHolder.relation.setText(mainOccupation);
                    assoViewHolder.relation.setVisibility(View.VISIBLE);
                } else {
                    assoViewHolder.name.setPadding(
                            assoViewHolder.name.getPaddingLeft(),
                            assoViewHolder.name.getPaddingTop(),
                            assoViewHolder.name.getPaddingRight(),
                            assoViewHolder.name.getPaddingTop());
                    assoViewHolder.relation.setVisibility(View.GONE);
                }
                if (MyGedcom.isMale(recyclerCell.person)) {
                    assoViewHolder.item.setBackgroundResource(R.color.material_blue_500);
                } else {
                    assoViewHolder.item.setBackgroundResource(R.color.material_pink_A200);
                }

                // validRela and validNote record which supporting lines are visible. validRelation
                // is set whenever either one is, so it ends up true exactly when at least one
                // supporting line shows.
                Boolean validRela = false;
                Boolean validNote = false;
                Boolean validRelation = false;
                // The relationship object is shown through its toString(). The title view is
                // hidden when it is null.
                if (recyclerCell.asso.relationship != null) {
                    assoViewHolder.title.setText(recyclerCell.asso.relationship.toString());
                    assoViewHolder.title.setVisibility(View.VISIBLE);
                    validRela = true;
                    validRelation = true;
                } else {
                    assoViewHolder.title.setVisibility(View.GONE);
                }

                // Every line of every note is joined, each followed by a newline, and trim() then
                // drops the final newline and any surrounding whitespace. Notes made only of blank
                // lines therefore count as empty and hide the text view.
                StringBuilder str = new StringBuilder();
                for (Note note : recyclerCell.asso.notes) {
                    for (String line : note.lines) {
                        str.append(line).append("\n");
                    }
                }
                String strNote = str.toString().trim();
                if (strNote.length() > 0) {
                    assoViewHolder.text.setText(strNote);
                    assoViewHolder.text.setVisibility(View.VISIBLE);
                    validNote = true;
                    validRelation = true;
                } else {
                    assoViewHolder.text.setVisibility(View.GONE);
                }

                // When the relationship line shows with no note under it, the title's bottom
                // padding is removed so the card does not end in a gap. If a note follows, or
                // nothing shows, the padding is set back to the
                // supporting_text_title_padding_bottom dimension.
                if (validRelation && !validNote) {
                    assoViewHolder.title.setPadding(
                            assoViewHolder.title.getPaddingLeft(),
                            assoViewHolder.title.getPaddingTop(),
                            assoViewHolder.title.getPaddingRight(),
                            0);
                } else {
                    assoViewHolder.title.setPadding(
                            assoViewHolder.title.getPaddingLeft(),
                            assoViewHolder.title.getPaddingTop(),
                            assoViewHolder.title.getPaddingRight(),
                            context.getResources().getDimensionPixelSize(R.dimen.supporting_text_title_padding_bottom));
                }

                // The whole supporting block is hidden only when neither the relationship nor the
                // note text is shown.
                assoViewHolder.supportingText.setVisibility((validNote || validRela) ? View.VISIBLE : View.GONE);

                // Unlike parent and family rows, this tap reports associatedEntityXref from the
                // association record, not recyclerCell.person.xref.
                assoViewHolder.item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mItemClickListener != null) {
                            mItemClickListener.onItemClick(TYPE_INDIV, recyclerCell.asso.associatedEntityXref);
                        }
                    }
                });
                break;
            case 6: // event
                EventViewHolder eventViewHolder = (EventViewHolder) vh;
                // Individual and family events are handled alike but checked separately, because
                // their type enums differ. For an event of any other class, the type and subtype
                // views are left as they were.
                if (recyclerCell.event instanceof IndividualEvent) {
                    IndividualEvent indivEvent = (IndividualEvent) recyclerCell.event;
                    // Finds a string resource named after the event type's toString() in the app's
                    // own package. The type label therefore depends on one string resource
                    // existing per event type name.
                    int typeResId = context.getResources().getIdentifier(indivEvent.type.toString(), "string", context.getPackageName());

                    // When a subType is present on a specific event type, the type label and the
                    // subType text both show, one above the other.
                    if (recyclerCell.event.subType != null && indivEvent.type != IndividualEventType.EVENT) {
                        eventViewHolder.type.setText(typeResId);
                        eventViewHolder.subtype.setText(recyclerCell.event.subType.toString());
                        eventViewHolder.type.setVisibility(View.VISIBLE);
                        eventViewHolder.subtype.setVisibility(View.VISIBLE);
                    } else if (recyclerCell.event.subType != null && indivEvent.type == IndividualEventType.EVENT) {
                        eventViewHolder.subtype.setText(recyclerCell.event.subType.toString());
                        eventViewHolder.type.setVisibility(View.GONE);
                        eventViewHolder.subtype.setVisibility(View.VISIBLE);
                    } else {
                        eventViewHolder.subtype.setText(typeResId);
                        eventViewHolder.subtype.setVisibility(View.VISIBLE);
                        eventViewHolder.type.setVisibility(View.GONE);
                    }
                } else if (recyclerCell.event instanceof FamilyEvent) {
                    FamilyEvent famEvent = (FamilyEvent) recyclerCell.event;
                    int typeResId = context.getResources().getIdentifier(famEvent.type.toString(), "string", context.getPackageName());

                    if (recyclerCell.event.subType != null && famEvent.type != FamilyEventType.EVENT) {
                        eventViewHolder.type.setText(typeResId);
                        eventViewHolder.subtype.setText(recyclerCell.event.subType.toString());
                        eventViewHolder.type.setVisibility(View.VISIBLE);
                        eventViewHolder.subtype.setVisibility(View.VISIBLE);
                    } else if (recyclerCell.event.subType != null && famEvent.type == FamilyEventType.EVENT) {
                        eventViewHolder.subtype.setText(recyclerCell.event.subType.toString());
                        eventViewHolder.type.setVisibility(View.GONE);
                        eventViewHolder.subtype.setVisibility(View.VISIBLE);
                    } else {
                        eventViewHolder.subtype.setText(typeResId);
                        eventViewHolder.subtype.setVisibility(View.VISIBLE);
                        eventViewHolder.type.setVisibility(View.GONE);
                    }
                }

                // Builds one line from the first comma-separated part of the place name and the
                // date, joining them with ", " only when both exist. For example, place "Lyon,
                // Rhône, France" and a date of "12 MAR 1850" give "Lyon, 12 MAR 1850". A place
                // without commas is used whole.
                String placeDate = "";
                if (recyclerCell.event.place != null) {
                    placeDate += recyclerCell.event.place.placeName.split(",")[0];
                }
                if (recyclerCell.event.date != null) {
                    if (placeDate.length() > 0) {
                        placeDate += ", ";
                    }
                    // The date object is added through string concatenation, that is, through its
                    // toString().
                    placeDate += recyclerCell.event.date;
                }
                // The place and date line is hidden when the event has neither.
                if (placeDate.length() > 0) {
                    eventViewHolder.placeDate.setText(placeDate);
                    eventViewHolder.placeDate.setVisibility(View.VISIBLE);
                } else {
                    eventViewHolder.placeDate.setVisibility(View.GONE);
                }

                // The note text and the event image are both set inside this block, so they are
                // updated only when the event's notes list is non-null.
                if (recyclerCell.event.notes != null) {
                    StringBuilder notesBuilder = new StringBuilder();
                    for (Note note : recyclerCell.event.notes) {
                        for (String line : note.lines) {
                            notesBuilder.append(line).append("\n");
                        }
                    }
                    String textNote = notesBuilder.toString().trim();
                    if (textNote.length() > 0) {
                        eventViewHolder.text.setText(textNote);
                        eventViewHolder.text.setVisibility(View.VISIBLE);
                    } else {
                        eventViewHolder.text.setVisibility(View.GONE);
                    }

                    // Only the first media file is shown as a preview. The tap handler below
                    // passes the event's whole multimedia list, not just this one file.
                    File imgFileEvent = MyGedcom.getFirstMedia(context, recyclerCell.event.multimedia);
                    if (imgFileEvent != null) {
                        Bitmap bitmap = MyGedcom.decodeImage(context, imgFileEvent.getAbsolutePath());
                        eventViewHolder.firstImage.setImageBitmap(bitmap);
                        eventViewHolder.firstImage.setVisibility(View.VISIBLE);
                        eventViewHolder.firstImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((MainActivity)context).onMultimediaClick(recyclerCell.event.multimedia);
                            }
                        });
                    } else {
                        eventViewHolder.firstImage.setVisibility(View.GONE);
                    }
                }

                break;
            case 7: // Parent (family activity)
                // Family-activity parent rows add a relation label to the individual-row layout.
                // The cell supplies that label, and the row gets no tap handler.
                FamilyParentViewHolder familyParentViewHolder = (FamilyParentViewHolder) vh;

                familyParentViewHolder.relation.setText(recyclerCell.relationStrId);

                File imgFileParentFamily = MyGedcom.getFirstMedia(context, recyclerCell.person.multimedia);
                if (imgFileParentFamily != null) {
                    Bitmap bitmap = MyGedcom.decodeImage(context, imgFileParentFamily.getAbsolutePath());
                    familyParentViewHolder.mainPhoto.setImageBitmap(bitmap);
                    familyParentViewHolder.mainPhoto.setVisibility(View.VISIBLE);
                } else {
                    familyParentViewHolder.mainPhoto.setVisibility(View.GONE);
                }

                familyParentViewHolder.name.setText(MyGedcom.formattedName(recyclerCell.person, true));
                String occupationFamilyParent = MyGedcom.getOccupation(recyclerCell.person);
                if (occupationFamilyParent != null) {
                    familyParentViewHolder.name.setPadding(
                            familyParentViewHolder.name.getPaddingLeft(),
                            familyParentViewHolder.name.getPaddingTop(),
                            familyParentViewHolder.name.getPaddingRight(),
                            familyParentViewHolder.name.getPaddingTop() / 4);
                    familyParentViewHolder.occupation.setText(occupationFamilyParent);
                    familyParentViewHolder.occupation.setVisibility(View.VISIBLE);
                } else {
                    familyParentViewHolder.name.setPadding(
                            familyParentViewHolder.name.getPaddingLeft(),
                            familyParentViewHolder.name.getPaddingTop(),
                            familyParentViewHolder.name.getPaddingRight(),
                            familyParentViewHolder.name.getPaddingTop());
                    familyParentViewHolder.occupation.setVisibility(View.GONE);
                }

                if (MyGedcom.isMale(recyclerCell.person)) {
                    familyParentViewHolder.item.setBackgroundResource(R.color.material_blue_900);
                } else {
                    familyParentViewHolder.item.setBackgroundResource(R.color.material_pink_A700);
                }

                // As for individual rows, an empty birth string hides both the date and its hint.
                String birthDateParentFamily = MyGedcom.getEventDate(recyclerCell.person, IndividualEventType.BIRTH, true);
                if (birthDateParentFamily.length() > 0) {
                    familyParentViewHolder.birthDate.setText(birthDateParentFamily);
                    familyParentViewHolder.birthDate.setVisibility(View.VISIBLE);
                    familyParentViewHolder.birthHint.setVisibility(View.VISIBLE);
                } else {
                    familyParentViewHolder.birthDate.setVisibility(View.GONE);
                    familyParentViewHolder.birthHint.setVisibility(View.GONE);
                }

                // The death row depends on isDead alone, not on whether a death date string
                // exists.
                if (MyGedcom.isDead(recyclerCell.person)) {
                    String deathDateParentFamily = MyGedcom.getEventDate(recyclerCell.person, IndividualEventType.DEATH, true);
                    familyParentViewHolder.deathDate.setText(deathDateParentFamily);
                    familyParentViewHolder.deathDate.setVisibility(View.VISIBLE);
                    familyParentViewHolder.deathHint.setVisibility(View.VISIBLE);
                } else {
                    familyParentViewHolder.deathDate.setVisibility(View.GONE);
                    familyParentViewHolder.deathHint.setVisibility(View.GONE);
                }

                // Parents in the family view are not tappable. Any earlier handler on this
                // recycled view is dropped.
                familyParentViewHolder.item.setOnClickListener(null);
                break;
            case 8: // children (family activity)
                // Child rows bind the same fields as individual rows: photo, name, occupation
                // padding, dark colours, birth and death lines, and the marriage or children
                // summary.
                FamilyChildViewHolder familyChildViewHolder = (FamilyChildViewHolder) vh;
                File imgFileChild = MyGedcom.getFirstMedia(context, recyclerCell.person.multimedia);
                if (imgFileChild != null) {
                    Bitmap bitmap = MyGedcom.decodeImage(context, imgFileChild.getAbsolutePath());
                    familyChildViewHolder.mainPhoto.setImageBitmap(bitmap);
                    familyChildViewHolder.mainPhoto.setVisibility(View.VISIBLE);
                } else {
                    familyChildViewHolder.mainPhoto.setVisibility(View.GONE);
                }

                familyChildViewHolder.name.setText(MyGedcom.formattedName(recyclerCell.person, true));
                String occupationFamilyChild = MyGedcom.getOccupation(recyclerCell.person);
                if (occupationFamilyChild != null) {
                    familyChildViewHolder.name.setPadding(
                            familyChildViewHolder.name.getPaddingLeft(),
                            familyChildViewHolder.name.getPaddingTop(),
                            familyChildViewHolder.name.getPaddingRight(),
                            familyChildViewHolder.name.getPaddingTop() / 4);
                    familyChildViewHolder.occupation.setText(occupationFamilyChild);
                    familyChildViewHolder.occupation.setVisibility(View.VISIBLE);
                } else {
                    familyChildViewHolder.name.setPadding(
                            familyChildViewHolder.name.getPaddingLeft(),
                            familyChildViewHolder.name.getPaddingTop(),
                            familyChildViewHolder.name.getPaddingRight(),
                            familyChildViewHolder.name.getPaddingTop());
                    familyChildViewHolder.occupation.setVisibility(View.GONE);
                }

                if (MyGedcom.isMale(recyclerCell.person)) {
                    familyChildViewHolder.item.setBackgroundResource(R.color.material_blue_900);
                } else {
                    familyChildViewHolder.item.setBackgroundResource(R.color.material_pink_A700);
                }

                String birthDateChildFamily = MyGedcom.getEventDate(recyclerCell.person, IndividualEventType.BIRTH, true);
                if (birthDateChildFamily.length() > 0) {
                    familyChildViewHolder.birthDate.setText(birthDateChildFamily);
                    familyChildViewHolder.birthDate.setVisibility(View.VISIBLE);
                    familyChildViewHolder.birthHint.setVisibility(View.VISIBLE);
                } else {
                    familyChildViewHolder.birthDate.setVisibility(View.GONE);
                    familyChildViewHolder.birthHint.setVisibility(View.GONE);
                }

                if (MyGedcom.isDead(recyclerCell.person)) {
                    String deathDateChildFamily = MyGedcom.getEventDate(recyclerCell.person, IndividualEventType.DEATH, true);
                    familyChildViewHolder.deathDate.setText(deathDateChildFamily);
                    familyChildViewHolder.deathDate.setVisibility(View.VISIBLE);
                    familyChildViewHolder.deathHint.setVisibility(View.VISIBLE);
                } else {
                    familyChildViewHolder.deathDate.setVisibility(View.GONE);
                    familyChildViewHolder.deathHint.setVisibility(View.GONE);
                }

                // Uses the same four-way choice as individual rows. For example, an unmarried
                // child with 1 child of their own gets n_children with quantity 1, and someone
                // neither married nor a parent gets the line hidden.
                Boolean marriedFamily = MyGedcom.isMarried(recyclerCell.person);
                int numChildrenFamily = MyGedcom.numChildren(recyclerCell.person);
                if (marriedFamily && numChildrenFamily > 0) {
                    familyChildViewHolder.marriedChildren.setText(context.getResources().getQuantityString(R.plurals.married_n_children, numChildrenFamily, numChildrenFamily));
                    familyChildViewHolder.marriedChildren.setVisibility(View.VISIBLE);
                } else if (marriedFamily) {
                    familyChildViewHolder.marriedChildren.setText(R.string.married_no_child);
                    familyChildViewHolder.marriedChildren.setVisibility(View.VISIBLE);
                } else if (numChildrenFamily > 0) {
                    familyChildViewHolder.marriedChildren.setText(context.getResources().getQuantityString(R.plurals.n_children, numChildrenFamily, numChildrenFamily));
                    familyChildViewHolder.marriedChildren.setVisibility(View.VISIBLE);
                } else {
                    familyChildViewHolder.marriedChildren.setVisibility(View.GONE);
                }

                // Child rows, like individual rows, report no taps.
                familyChildViewHolder.item.setOnClickListener(null);
                break;
        }
    }

    /**
     * Null-safe, so an adapter built with a null list shows an empty RecyclerView instead of
     * failing.
     */
    @Override
    public int getItemCount() {
        return (list != null) ? list.size() : 0;
    }

    /**
     * RecyclerView only asks for positions below getItemCount, so the list is non-null whenever
     * this runs. The returned code is what onCreateViewHolder receives as viewType.
     */
    @Override
    public int getItemViewType(int position) {
        return list.get(position).type;
    }

    /**
     * Holds the views of a type 1 row, looked up once when the holder is created so each bind
     * avoids repeated findViewById calls. item is kept as a plain View because only its background
     * and click handler are set.
     */
    class ParentViewHolder extends RecyclerView.ViewHolder {
        protected View item;
        protected ImageView mainPhoto;
        protected TextView relation;
        protected TextView name;
        protected TextView occupation;


        public ParentViewHolder(View view) {
            super(view);
            item = view.findViewById(R.id.item);
            mainPhoto = (ImageView) view.findViewById(R.id.main_photo);
            relation = (TextView) view.findViewById(R.id.relation);
            name = (TextView) view.findViewById(R.id.name);
            occupation = (TextView) view.findViewById(R.id.occupation);
        }
    }

    /**
     * Holds the views of a type 7 row. item is cast to LinearLayout, so the family_item_parent
     * layout's item view must be a LinearLayout or creating the holder fails with a
     * ClassCastException.
     */
    class FamilyParentViewHolder extends RecyclerView.ViewHolder {
        protected LinearLayout item;
        protected ImageView mainPhoto;
        protected TextView relation;
        protected TextView name;
        protected TextView occupation;
        protected TextView birthDate;
        protected TextView birthHint;
        protected TextView deathDate;
        protected TextView deathHint;
        protected TextView marriedChildren;


        public FamilyParentViewHolder(View view) {
            super(view);
            item = (LinearLayout) view.findViewById(R.id.item);
            mainPhoto = (ImageView) view.findViewById(R.id.main_photo);
            relation = (TextView) view.findViewById(R.id.relation);
            name = (TextView) view.findViewById(R.id.name);
            occupation = (TextView) view.findViewById(R.id.occupation);
            birthDate = (TextView) view.findViewById(R.id.birth_date);
            birthHint = (TextView) view.findViewById(R.id.birth_hint);
            deathDate = (TextView) view.findViewById(R.id.death_date);
            deathHint = (TextView) view.findViewById(R.id.death_hint);
            marriedChildren = (TextView) view.findViewById(R.id.married_children);
        }
    }

    /**
     * Holds the views of a type 2 row. It shares its view ids with the child and family-parent
     * holders, so those layouts must use the same ids for the lookups to find their views.
     */
    class IndividualViewHolder extends RecyclerView.ViewHolder {
        protected LinearLayout item;
        protected ImageView mainPhoto;
        protected TextView name;
        protected TextView occupation;
        protected TextView birthDate;
        protected TextView birthHint;
        protected TextView deathDate;
        protected TextView deathHint;
        protected TextView marriedChildren;

        public IndividualViewHolder(View view) {
            super(view);
            item = (LinearLayout) view.findViewById(R.id.item);
            mainPhoto = (ImageView) view.findViewById(R.id.main_photo);
            name = (TextView) view.findViewById(R.id.name);
            occupation = (TextView) view.findViewById(R.id.occupation);
            birthDate = (TextView) view.findViewById(R.id.birth_date);
            birthHint = (TextView) view.findViewById(R.id.birth_hint);
            deathDate = (TextView) view.findViewById(R.id.death_date);
            deathHint = (TextView) view.findViewById(R.id.death_hint);
            marriedChildren = (TextView) view.findViewById(R.id.married_children);
        }
    }

    /**
     * Holds the views of a type 8 row and mirrors IndividualViewHolder field for field. A layout
     * change to one of these rows usually needs the same change in the other.
     */
    class FamilyChildViewHolder extends RecyclerView.ViewHolder {
        protected LinearLayout item;
        protected ImageView mainPhoto;
        protected TextView name;
        protected TextView occupation;
        protected TextView birthDate;
        protected TextView birthHint;
        protected TextView deathDate;
        protected TextView deathHint;
        protected TextView marriedChildren;


        public FamilyChildViewHolder(View view) {
            super(view);
            item = (LinearLayout) view.findViewById(R.id.item);
            mainPhoto = (ImageView) view.findViewById(R.id.main_photo);
            name = (TextView) view.findViewById(R.id.name);
            occupation = (TextView) view.findViewById(R.id.occupation);
            birthDate = (TextView) view.findViewById(R.id.birth_date);
            birthHint = (TextView) view.findViewById(R.id.birth_hint);
            deathDate = (TextView) view.findViewById(R.id.death_date);
            deathHint = (TextView) view.findViewById(R.id.death_hint);
            marriedChildren = (TextView) view.findViewById(R.id.married_children);
        }
    }

    /**
     * Holds a type 3 row. Only title is written during binding.
     */
    class TitleViewHolder extends RecyclerView.ViewHolder {
        protected LinearLayout item;
        protected TextView title;

        public TitleViewHolder(View view) {
            super(view);
            item = (LinearLayout) view.findViewById(R.id.item);
            title = (TextView) view.findViewById(R.id.title);
        }
    }

    /**
     * Holds a type 4 row, with the same photo, name and occupation fields as ParentViewHolder but
     * without a relation label.
     */
    class FamilyViewHolder extends RecyclerView.ViewHolder {
        protected View item;
        protected ImageView mainPhoto;
        protected TextView name;
        protected TextView occupation;

        public FamilyViewHolder(View view) {
            super(view);
            item = view.findViewById(R.id.item);
            mainPhoto = (ImageView) view.findViewById(R.id.main_photo);
            name = (TextView) view.findViewById(R.id.name);
            occupation = (TextView) view.findViewById(R.id.occupation);
        }
    }

    /**
     * Holds a type 5 row. supportingText is the container that onBindViewHolder hides when neither
     * the relationship nor the note text is shown.
     */
    class AssoViewHolder extends RecyclerView.ViewHolder {
        protected View item;
        protected ImageView mainPhoto;
        protected TextView name;
        protected TextView relation;
        protected View supportingText;
        protected TextView title;
        protected TextView text;

        public AssoViewHolder(View view) {
            super(view);
            item = view.findViewById(R.id.item);
            mainPhoto = (ImageView) view.findViewById(R.id.main_photo);
            name = (TextView) view.findViewById(R.id.name);
            // This view shows the person's occupation during binding, despite its field name.
            relation = (TextView) view.findViewById(R.id.relation);
            supportingText = view.findViewById(R.id.supporting_text);
            // title and text map to the asso_rela and asso_note views, which show the relationship
            // and the joined notes.
            title = (TextView) view.findViewById(R.id.asso_rela);
            text = (TextView) view.findViewById(R.id.asso_note);
        }
    }

    /**
     * Holds a type 6 row. Binding writes type, subtype, placeDate, text and firstImage, and
     * firstImage is the view whose tap opens the event's media through MainActivity.
     */
    class EventViewHolder extends RecyclerView.ViewHolder {
        protected LinearLayout item;
        protected TextView type;
        protected TextView subtype;
        protected View supportingText;
        protected TextView placeDate;
        protected TextView text;
        protected ImageView firstImage;

        public EventViewHolder(View view) {
            super(view);
            item = (LinearLayout) view.findViewById(R.id.item);
            type = (TextView) view.findViewById(R.id.type);
            subtype = (TextView) view.findViewById(R.id.subtype);
            supportingText = view.findViewById(R.id.supporting_text);
            placeDate = (TextView) view.findViewById(R.id.place_date);
            text = (TextView) view.findViewById(R.id.text);
            firstImage = (ImageView) view.findViewById(R.id.event_image);
        }
    }
}
