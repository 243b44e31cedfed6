/*
 * Holds a parsed path: the from and to pages, or a redirect key; called marks a number that was
 * already used.
 */
package lanvovia.supervisor;

import lanvovia.Page;

/**
 * リクエストURIが示す遷移元と遷移先です。
 */
class PathData {
	Page from;
	Page to;
	String redirect;
	boolean called;
}
