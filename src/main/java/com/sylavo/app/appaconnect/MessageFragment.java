/*
 * A tappable text row built in code, whose message and click listener can be set before or after
 * its view exists.
 */
package com.sylavo.app.appaconnect;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * One message row of the instruments screen; tapping it runs the listener's action.
 */
public class MessageFragment extends Fragment {
    /**
     * Holds the text so that a setMessage call made before onCreateView still shows once the view
     * is built.
     */
    private String mMessage = "";
    private OnMessageFragmentInteractionListener mListener;

    public interface OnMessageFragmentInteractionListener {
        void onMessageClicked();
    }

    public static MessageFragment newInstance() {
        return new MessageFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        // Converts 12 dp to pixels; at density 2.0 the padding is 24 px.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setBackgroundColor(0xFFFFF3E0);
        view.setTextColor(0xFF212121);
        view.setText(mMessage);
        // The listener is read at click time, so setListener may come after the view is created;
        // with none set, a tap does nothing.
        view.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onMessageClicked();
            }
        });
        return view;
    }

    public void setMessage(String message) {
        mMessage = message;
        if (getView() != null) {
            ((TextView) getView()).setText(message);
        }
    }

    public void setListener(OnMessageFragmentInteractionListener listener) {
        mListener = listener;
    }
}
