/*
 * Empty class with no members; it carries no behaviour of its own.
 */
package com.wellalix.app;

public final class QchatApp_ComponentTreeDeps {
}
