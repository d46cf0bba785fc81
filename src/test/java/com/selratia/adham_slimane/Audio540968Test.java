/*
 * Runs the inherited audio screen tests against the Audio540968 screen.
 */
package com.selratia.adham_slimane;

public class Audio540968Test extends AudioScreenTest {
    public Audio540968Test() {
        super(Audio540968.class);
    }
}
