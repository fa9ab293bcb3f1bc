/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves.
 * The game only hands a DirectGraphics on to its draw methods and calls none of its members.
 */
package com.nokia.mid.ui;

public interface DirectGraphics
{
}
