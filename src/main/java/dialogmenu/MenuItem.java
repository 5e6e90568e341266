/*
 * Plain pair of the id passed to onItemSelected and its label.
 */
package dialogmenu;

/**
 * A menu item
 */
class MenuItem {

	int id;
	String title;

}
