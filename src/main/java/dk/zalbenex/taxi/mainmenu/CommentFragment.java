/*
 * Shows a screen for typing a comment of at most 280 characters, with an optional five-star rating
 * bar above it. newInstance seeds the starting text and whether stars are shown, and onCreateView
 * builds the widgets from those two fields. onPause copies the typed text back into _comment, so a
 * rebuilt view shows it again. The host reads the result through getComment and getStars.
 */
package dk.zalbenex.taxi.mainmenu;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.utility.MyBundle;
import dk.pelvovia.utility.MyInput;
import dk.zalbenex.taxi.common.CommonFragment;

public class CommentFragment extends CommonFragment {

    //-------------------------------------------------------------------------
    //region Construction, lifecycle

    private boolean _stars;
    /**
     * Text put into the edit field each time the view is built. It is refreshed from the field on
     * every pause.
     */
    private String _comment;

    /**
     * Fills the fields directly on the new instance, so getGUIElements reads them when the view is
     * first created.
     */
    public static CommentFragment newInstance(String comment, boolean stars) {
        CommentFragment fragment = new CommentFragment();

        fragment._comment = comment;
        fragment._stars = stars;

        return fragment;
    }

    @Override
    public void onSaveOrRestoreInstanceState(MyBundle icicle) {
        _comment   = icicle.val(_comment);
        _stars     = icicle.val(_stars);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.comment, container, false);

        getGUIElements(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving here means a recreated view gets the latest typed text through setText in
        // getGUIElements, not the text first passed to newInstance.
        _comment = getComment();
    }

    @Override
    public void onStart() {
        super.onStart();

        // _text is set in onCreateView, which runs before onStart, so the keyboard opens for the
        // live field.
        MyInput.showKeyboard(_text);
    }

    //endregion //region -----------------------------------------------------------------------

    private RatingBar _stars_view;
    private EditText  _text;

    public String getComment() {
        return _text.getText().toString();
    }

    public int getStars() {
        // Returns -1 when ratings are off. Otherwise it returns the rating cast to int, so a bar
        // value of 3.5 gives 3.
        return _stars ? (int)_stars_view.getRating() : -1;
    }

    //-------------------------------------------------------------------------
    //region GUI callbacks

    private void getGUIElements(View view) {
        _text = (EditText)view.findViewById(R.id.comment_text);
        _text.setText(_comment);

        _stars_view = (RatingBar)view.findViewById(R.id.comment_ratingBar);
        _stars_view.setNumStars(5);
        // Without stars, the rating bar takes no space and the field shows a hint instead. With
        // stars, no hint is set here.
        if (!_stars) {
            _stars_view.setVisibility(View.GONE);
            _text.setHint(getString(R.string.comment_hint));
        }

        InputFilter[] filterArray = new InputFilter[1];
        // Caps the comment at 280 characters; setFilters replaces any filters the layout gave the
        // field.
        filterArray[0] = new InputFilter.LengthFilter(280);
        _text.setFilters(filterArray);

        Button doneButton = (Button)view.findViewById(R.id.comment_done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });
    }

    //endregion //region -----------------------------------------------------------------------
}
