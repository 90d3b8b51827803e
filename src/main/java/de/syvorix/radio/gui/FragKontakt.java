/*
 * Shows a contact form and posts its four fields to the server in the background. A send click
 * checks that every field holds text, starts SendRequestTask and leaves the screen at once. The
 * task copies the field texts in onPreExecute, which AsyncTask runs synchronously inside execute.
 * It then posts them off the UI thread and reports the server's answer in a toast through the
 * activity stored in mActivity.
 */
package de.syvorix.radio.gui;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.flurry.android.FlurryAgent;

import de.syvorix.R;
import de.syvorix.radio.utils.ConnectionUtil;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FragKontakt extends Fragment implements View.OnClickListener{

	private EditText mEtName, mEtEmail, mEtLocation, mEtNachricht;
	private ScrollView mSvContainer;
	private Button mBtnSend;
	/**
	 * Set only by SendRequestTask.onPreExecute, so it stays null until the first send.
	 */
	private FragmentActivity mActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_kontakt, container, false);

        // Any touch on the form background hides the keyboard. Returning false leaves the event
        // unconsumed, so normal touch handling still runs.
        rootView.setOnTouchListener((v, event) -> {
            hideSoftKeyboard(getActivity());
            return false;
        });

        mEtName = rootView.findViewById(R.id.kontakt_et_name);
        mEtEmail = rootView.findViewById(R.id.kontakt_et_email);
        mEtLocation = rootView.findViewById(R.id.kontakt_et_location);
        mEtNachricht = rootView.findViewById(R.id.kontakt_et_nachricht);
        mSvContainer = rootView.findViewById(R.id.kontakt_sc_container);

        mBtnSend = rootView.findViewById(R.id.kontakt_btn_send);
        mBtnSend.setOnClickListener(this);

        // Every edit of the message field scrolls the container to the bottom, keeping the growing
        // message in view.
        mEtNachricht.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mSvContainer.fullScroll(ScrollView.FOCUS_DOWN);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                mSvContainer.fullScroll(ScrollView.FOCUS_DOWN);
            }

            @Override
            public void afterTextChanged(Editable s) {
                mSvContainer.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
        return rootView;
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.kontakt_btn_send:
				// One character is enough for a field to count as filled, so a single space
				// passes. If any of the four is empty, only the error toast is shown.
				if(mEtNachricht.getEditableText().length() >= 1 &&
				mEtName.getEditableText().length() >= 1 &&
				mEtLocation.getEditableText().length() >= 1 &&
				mEtEmail.getEditableText().length() >= 1) {
					new SendRequestTask().execute();
					// Leaving right after execute still sends the form, because onPreExecute has
					// already copied the field texts into the task.
					getActivity().onBackPressed();
				} else Toast.makeText(getActivity(), getString(R.string.error_kontakt), Toast.LENGTH_LONG).show();
				break;
			default: break;
		}
	}

    @Override
    public void onPause() {
    	super.onPause();
        // Before any send mActivity is null, so hideSoftKeyboard returns without doing anything.
        hideSoftKeyboard(mActivity);
    }

    @Override
	public void onResume() {
		super.onResume();
		FlurryAgent.logEvent( getString(R.string.flurry_kontakt));
	}
	
	private static void hideSoftKeyboard(Activity activity){
		if(activity == null) return;
		
		InputMethodManager ims = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if(ims == null) return;
		// The keyboard is hidden from the window of the view that holds focus, if any.
		if(activity.getCurrentFocus() != null)
			ims.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
	}

	class SendRequestTask extends AsyncTask<Void, Void, Boolean> {
		private ArrayList<NameValuePair> nameValuePairs;
		/**
		 * This stays false within the class, so the task takes the post branch and the toast
		 * branch.
		 */
		private boolean sendViaEmail = false;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Without an attached activity all setup is skipped, leaving nameValuePairs null and
			// mActivity unchanged.
			if(getActivity() == null) return;
			mActivity = getActivity();
			Toast.makeText(getActivity(), "Nachricht wird versandt...", Toast.LENGTH_LONG).show();
			mBtnSend.setEnabled(false);

			// Form fields are read here on the UI thread, the request itself runs in doInBackground
			nameValuePairs = new ArrayList<>();
			nameValuePairs.add(new BasicNameValuePair("name", mEtName.getEditableText().toString()));
			nameValuePairs.add(new BasicNameValuePair("email", mEtEmail.getEditableText().toString()));
			nameValuePairs.add(new BasicNameValuePair("district", mEtLocation.getEditableText().toString()));
			nameValuePairs.add(new BasicNameValuePair("message", mEtNachricht.getEditableText().toString()));
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			if(!sendViaEmail) {
				// If no activity was ever stored, no request is made and true is reported.
				if(mActivity == null) return true;

				// The post runs here synchronously, so the result is the server's real answer.
				return ConnectionUtil.postTestKontakt(mActivity, nameValuePairs);
			}
			
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			if(!sendViaEmail) {
				// On success only the message field is cleared, while name, email and location
				// keep their text.
				if(result){
					Toast.makeText(mActivity, "Nachricht ist im Studio angekommen!", Toast.LENGTH_LONG).show();
					mEtNachricht.setText("");
				} else
					Toast.makeText(mActivity, "Fehler beim Senden der Nachricht!", Toast.LENGTH_LONG).show();
			}
		}
	}
}
