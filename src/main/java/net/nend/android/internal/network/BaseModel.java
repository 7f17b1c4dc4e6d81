/*
 * Empty abstract base type that declares no fields or methods.
 */
package net.nend.android.internal.network;

public abstract class BaseModel {
}
