/* Stand-in for the login SDK's Behavior (com.solnonia.login): a request kind, whose toString() is its server path. */
package com.solnonia.login.constant;

public interface Behavior {
}
