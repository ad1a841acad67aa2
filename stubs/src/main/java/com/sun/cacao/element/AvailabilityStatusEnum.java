// Stand-in for the agent container (com.sun.cacao), which no package registry serves:
// the availability status a module reports to the container.
package com.sun.cacao.element;

/**
 * Availability status of a module; FAILED makes the container stop it.
 */
public enum AvailabilityStatusEnum {
    FAILED
}
