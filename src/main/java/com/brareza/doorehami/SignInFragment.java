/*
 * Builds the sign-in view, checks that the fields are filled and hands the values to the host
 * activity, which must be a LoginActivity because both buttons cast getActivity() to it.
 */
package com.brareza.doorehami;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brareza.doorehami.customclasses.GC;

/**
 * Sign-in tab of LoginActivity: user name or e-mail and password. Login and password recovery run
 * in the activity, which also receives their results.
 */
public class SignInFragment extends Fragment {
    EditText userNameEdit, passwordEdit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_sign_in, container, false);
        userNameEdit = (EditText) view.findViewById(R.id.user_name_edt);
        passwordEdit = (EditText) view.findViewById(R.id.password_edt);

        view.findViewById(R.id.signin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user name is trimmed but the password is not, so a password of only spaces
                // counts as filled and is sent as typed.
                String userName = userNameEdit.getText().toString().trim();
                String password = passwordEdit.getText().toString();
                // Empty fields never reach the server; the user only gets a toast.
                if (userName.isEmpty() || password.isEmpty()) {
                    GC.makeToast(getActivity().getApplicationContext(), getString(R.string.please_fill_empty_filed));
                } else {
                    ((LoginActivity) getActivity()).runUserLogin(userName, password);
                }
            }
        });

        view.findViewById(R.id.forget_password_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recovery reads only the user name field; the password is ignored, and an empty
                // trimmed name stops with the same toast as sign-in.
                String userName = userNameEdit.getText().toString().trim();
                if (userName.isEmpty()) {
                    GC.makeToast(getActivity().getApplicationContext(), getString(R.string.please_fill_empty_filed));
                } else {
                    ((LoginActivity) getActivity()).runForgetPassword(userName);
                }
            }
        });
        return view;
    }
}
