// Stand-in for the MDA web application's call result (com.garnolor.mda.client.services.to.MdaServiceCallTO).
package com.garnolor.mda.client.services.to;

/**
 * The answer of a service call that returns no value; failures are thrown.
 */
public class MdaServiceCallTO {
}
