/*
 * Which step an error text is tied to in the NotificationMessages keys.
 */
package app.messages2;


public enum CheckAction {
    CheckIn,
    CheckOut;

}
