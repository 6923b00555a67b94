/*
 * Empty abstract base class that declares no fields or methods.
 */
package com.dalvevan.telecardian.client.views.bike;

public abstract class BikeViewBase {
}
