/*
 * The set of actions the app dispatches on; the declaration order fixes each constant's ordinal.
 */
package it.medieval.blueftp;

public enum Command
{
	TRANSFER,
	PASTE,
	REFRESH,
	ENTER,
	BACK,
	GOTO,
	SEND,
	DELETE,
	DISCONNECT,
	CREATEPATH,
	RENAME,
	SEARCH,
	SORT,
	TEMPORARY,
	STREAMING,
	INFO,
}
