// Replacement for ActiveAndroid's Model: the base of a model class, stored in a table of its own.
package com.activeandroid;

public abstract class Model {
}
