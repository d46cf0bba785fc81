/*
 * Runs the inherited audio screen tests against the Audio540971 screen.
 */
package com.selratia.adham_slimane;

public class Audio540971Test extends AudioScreenTest {
    public Audio540971Test() {
        super(Audio540971.class);
    }
}
