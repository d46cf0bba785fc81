/*
 * Runs the inherited audio screen tests against the Audio540975 screen.
 */
package com.selratia.adham_slimane;

public class Audio540975Test extends AudioScreenTest {
    public Audio540975Test() {
        super(Audio540975.class);
    }
}
