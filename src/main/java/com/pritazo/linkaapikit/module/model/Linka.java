package com.pritazo.linkaapikit.module.model;

import com.activeandroid.Model;

/**
 * A Linka lock, stored in the Linka table.
 */
public class Linka extends Model {
}
