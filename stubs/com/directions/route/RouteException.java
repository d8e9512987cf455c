// Stand-in for the Directions library's RouteException: why a stand-in route request failed.
package com.directions.route;

public class RouteException extends Exception {
    public RouteException(String message) {
        super(message);
    }
}
