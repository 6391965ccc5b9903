package com.ellerel.license.pc.types;

/**
 * Virtual environment the program runs in.
 */
public enum Virtual {
    NONE,
    DOCKER
}
