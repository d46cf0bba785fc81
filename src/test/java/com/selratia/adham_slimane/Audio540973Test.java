/*
 * Runs the inherited audio screen tests against the Audio540973 screen.
 */
package com.selratia.adham_slimane;

public class Audio540973Test extends AudioScreenTest {
    public Audio540973Test() {
        super(Audio540973.class);
    }
}
