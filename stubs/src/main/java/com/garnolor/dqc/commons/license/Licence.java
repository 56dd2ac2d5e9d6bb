// Stand-in for the platform's licence record (com.garnolor.dqc.commons.license.Licence).
package com.garnolor.dqc.commons.license;

/**
 * One loaded licence.
 */
public class Licence {
}
