/*
 * Runs every inherited audio screen test against the Audio540967 screen.
 */
package com.selratia.adham_slimane;

public class Audio540967Test extends AudioScreenTest {
    public Audio540967Test() {
        super(Audio540967.class);
    }
}
