/*
 * Runs the inherited audio screen tests against the Audio540978 screen.
 */
package com.selratia.adham_slimane;

public class Audio540978Test extends AudioScreenTest {
    public Audio540978Test() {
        super(Audio540978.class);
    }
}
