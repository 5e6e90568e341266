/*
 * Empty subclass of FlyMeApplication; all of its behavior is inherited.
 */
package com.rentatec.flyme;

import com.rentatec.FlyMeApplication;

public class AppFlyMe extends FlyMeApplication {

}
