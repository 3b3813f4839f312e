package com.pritazo.linkaapikit.module.model;

import com.activeandroid.Model;

/**
 * A merchant's activity on a lock, stored in the LinkaMerchantActivity table.
 */
public class LinkaMerchantActivity extends Model {
}
