/*
 * Drives in-page text search in the note web view through a find bar. startSearch shows the bar
 * and the keyboard, and every edit of the search field reruns findAllAsync. The web view's find
 * listener writes the current match position into the find_position label. The previous and next
 * buttons step through matches, and stopSearch clears the highlights and hides the bar. The
 * listeners exist only after init has run through onInitial.
 */
package cn.lormeza.note.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import cn.lormeza.note.R;
import cn.lormeza.note.sdk.EditViewInterface;
import cn.lormeza.sdk.util.InputManagerUtil;

class EditOptionsSearch extends EditBase {

    public EditOptionsSearch(EditViewInterface evi) {
        super(evi);
    }

    @Override
    public void onInitial() {
        init();
    }

    private EditText getFindWordsView() {
        return (EditText) findViewById(R.id.find_words);
    }

    private void init() {
        final EditText findWords = getFindWordsView();
        findWords.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search key is consumed, by hiding the keyboard, because the search
                // already ran as the text changed. Other actions return false so default handling
                // proceeds.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputManagerUtil.hideSoftInputWindow(getActivity());
                    return true;
                }

                return false;
            }
        });

        findWords.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                // Searching on every change keeps the highlights live. The empty string set by
                // startSearch and stopSearch is also passed here.
                getWebView().findAllAsync(str);
            }
        });

        getWebView().setFindListener(new WebView.FindListener() {

            @Override
            public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
                // Intermediate results are ignored; the label is updated only once counting has
                // finished.
                if (isDoneCounting) {
                    // The web view gives a zero-based ordinal, so it is shown one-based. For
                    // example, the third of five matches arrives as 2 and is shown as 3/5, and no
                    // matches shows 0/0.
                    activeMatchOrdinal = numberOfMatches == 0 ? 0 : activeMatchOrdinal + 1;
                    String status = activeMatchOrdinal + "/" + numberOfMatches;
                    TextView textView = (TextView) findViewById(R.id.find_position);
                    textView.setText(status);
                }
            }
        });
    }

    @Override
    public void onViewClick(View v) {
        switch (v.getId()) {
            case R.id.view_note_action_find: {
                startSearch();
            }
            break;
            case R.id.find_pre: {
                findPreWord();
            }
            break;
            case R.id.find_next: {
                findNextWord();
            }
            break;
            case R.id.find_close: {
                stopSearch();
            }
            break;
            default:
                break;
        }
    }

    public void startSearch() {
        EditText findWords = getFindWordsView();
        // Old highlights are cleared and the field is emptied before the bar is shown, so each new
        // search starts blank.
        getWebView().clearMatches();
        findWords.setText("");
        findViewById(R.id.find_layout).setVisibility(View.VISIBLE);
        findWords.requestFocus();
        InputManagerUtil.showSoftInputWindow(getActivity(), findWords);
    }

    public void stopSearch() {
        getWebView().clearMatches();
        getFindWordsView().setText("");
        findViewById(R.id.find_layout).setVisibility(View.GONE);
        InputManagerUtil.hideSoftInputWindow(getActivity());
    }

    private void findNextWord() {
        // true moves forward and false moves backward through the matches found by findAllAsync.
        getWebView().findNext(true);
    }

    private void findPreWord() {
        getWebView().findNext(false);
    }
}
