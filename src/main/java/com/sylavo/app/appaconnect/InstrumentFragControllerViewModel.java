/*
 * Keeps two duplicate-free lists in a ViewModel so they outlive configuration changes: addresses
 * of instruments recorded by the app and resource IDs of messages currently shown. Each add
 * returns false when the entry is already present. The iterators give direct access to the lists
 * themselves.
 */
package com.sylavo.app.appaconnect;

import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.Iterator;

public class InstrumentFragControllerViewModel extends ViewModel {
    private ArrayList<Integer> mMessageFragmentInfo;
    private ArrayList<String> mRecordByAppAddress;

    public InstrumentFragControllerViewModel() {
        mMessageFragmentInfo = new ArrayList<>();
        mRecordByAppAddress = new ArrayList<String>();
    }

    int getRecordByAppCount() {
        return mRecordByAppAddress.size();
    }

    boolean addRecordByApp(final String address) {
        if (mRecordByAppAddress.contains(address) ) {
            return false;
        }
        mRecordByAppAddress.add(address);
        return true;
    }

    void removeRecordByApp(final String address) {
        // Removing through the iterator avoids ConcurrentModificationException during the walk;
        // every matching entry is dropped.
        Iterator<String> iterator = mRecordByAppAddress.iterator();
        while(iterator.hasNext()) {
            String id = iterator.next();
            if (address.equals(id)) {
                iterator.remove();
            }
        }
    }

    /**
     * Removing through this iterator changes the stored list.
     */
    Iterator<String> getRecordByAppIterator() {
        return mRecordByAppAddress.iterator();
    }

    boolean addMessage(int resID) {
        // Boxing the ID makes contains compare by value.
        if ( mMessageFragmentInfo.contains(new Integer(resID)) ) {
            return false;
        }

        mMessageFragmentInfo.add(resID);
        return true;
    }

    boolean removeMessage(int resID) {
        if ( mMessageFragmentInfo.contains(new Integer(resID)) ) {
            // remove(Integer) removes by value; passing the plain int would instead remove the
            // element at that index, e.g. ID 5 would mean position 5.
            mMessageFragmentInfo.remove(new Integer(resID));
            return true;
        }
        return false;
    }

    boolean isMessageShown(int resID) {
        return mMessageFragmentInfo.contains(new Integer(resID));
    }

    Iterator<Integer> getMessageListIterator() {
        return mMessageFragmentInfo.iterator();
    }
}
