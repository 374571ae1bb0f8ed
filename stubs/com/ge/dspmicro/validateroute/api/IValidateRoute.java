package com.ge.dspmicro.validateroute.api;

/**
 * Stand-in for the gateway's route validation API (not served by any registry).
 */
public interface IValidateRoute {
    public String getRouteName();

    /**
     * @return Whether the route works
     */
    public boolean validateRoute();
}
