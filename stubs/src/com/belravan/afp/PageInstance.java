// Stand-in for the pen's runtime: a page of dot paper that the pen writes on. Nothing of it is read.
package com.belravan.afp;

public class PageInstance {
}
