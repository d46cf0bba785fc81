/*
 * Runs every inherited audio screen test against the Audio540977 screen.
 */
package com.selratia.adham_slimane;

public class Audio540977Test extends AudioScreenTest {
    public Audio540977Test() {
        super(Audio540977.class);
    }
}
