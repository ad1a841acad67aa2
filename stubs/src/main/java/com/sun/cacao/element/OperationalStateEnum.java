// Stand-in for the agent container (com.sun.cacao), which no package registry serves:
// the operational state a module reports to the container.
package com.sun.cacao.element;

/**
 * Operational state of a module; DISABLED makes the container stop it.
 */
public enum OperationalStateEnum {
    DISABLED
}
