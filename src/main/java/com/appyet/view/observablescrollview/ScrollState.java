package com.appyet.view.observablescrollview;

/** How a touch gesture moved the content: UP when the content moved up. */
public enum ScrollState { STOP, UP, DOWN }
