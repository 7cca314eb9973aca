/*
 * Shows the sign-in status from MyApplication: the signed-in text with the saved user id when the
 * login flag is set, otherwise the signed-out text. The text is set once, in onCreateView, so a
 * later sign-in or sign-out shows only when the view is recreated.
 */
package com.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.app.truefutv.MyApplication;
import com.app.truefutv.R;

/** The account screen: who is signed in, as MyApplication stored it. */
public class MyAccountFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_account, container, false);
        MyApplication myApplication = MyApplication.getInstance();
        TextView tvStatus = rootView.findViewById(R.id.tvAccountStatus);
        tvStatus.setText(myApplication.getIsLogin()
                ? getString(R.string.account_signed_in, myApplication.getSavedUserId())
                : getString(R.string.account_signed_out));
        return rootView;
    }
}
