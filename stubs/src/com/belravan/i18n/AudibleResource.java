// Stand-in for the pen's runtime: something of the penlet's resource bundle that the pen can play.
package com.belravan.i18n;

public abstract class AudibleResource {
}
