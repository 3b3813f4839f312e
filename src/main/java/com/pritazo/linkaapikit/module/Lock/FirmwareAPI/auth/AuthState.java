/*
 * Wraps the raw authentication-state byte reported by a lock and turns it into a readable label
 * for logs.
 */
package com.pritazo.linkaapikit.module.Lock.FirmwareAPI.auth;

/**
 * Represents the authentication state of a lock.
 */
public class AuthState {
    /**
     * Kept exactly as received, so values outside 0–4 still pass through getState unchanged.
     */
    private final byte state;

    public AuthState(byte state) {
        this.state = state;
    }

    public byte getState() {
        return state;
    }

    @Override
    public String toString() {
        switch (state) {
            case 0:
                return "Auth: None";
            case 1:
                return "Auth: Pairing";
            case 2:
                return "Auth: Complete";
            case 3:
                return "Auth: Error";
            case 4:
                return "Auth: Paired";
            default:
                // Any other value prints with its number, e.g. 7 gives "[Auth unknown state 7.]";
                // Java bytes are signed, so a value above 127 prints as negative.
                return String.format("[Auth unknown state %d.]", state);
        }
    }
}
