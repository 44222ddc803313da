/*
 * Lists the two DMX output modes, normal and mirrored.
 */
package meldeto.sysio;

public enum DmxMode
{
    NORMAL,
    MIRRORED
}
