/*
 * Empty view model class with no fields or methods.
 */
package com.dalralix.thewalk.ui.menu;

public class MenuListItemViewModel {
}
