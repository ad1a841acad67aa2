// Stand-in for the agent container (com.sun.cacao), which no package registry serves:
// the deployment descriptor that hands a module the parameters of its module descriptor.
package com.sun.cacao;

import java.util.Properties;

/**
 * The parameters a module is deployed with.
 */
public class DeploymentDescriptor {
    private Properties mParameters;

    public DeploymentDescriptor(Properties parameters) {
        mParameters = parameters;
    }

    public Properties getParameters() {
        return mParameters;
    }
}
