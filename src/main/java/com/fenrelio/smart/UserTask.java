/*
 * Empty abstract base type with no members; subclasses share only the type itself.
 */
package com.fenrelio.smart;

public abstract class UserTask {
}
