/*
 * Declares one no-argument callback, signUpCall, that an implementing class provides.
 */
package com.brareza.doorehami.customclasses;

public interface SignUpInterface {
    void signUpCall();
}
