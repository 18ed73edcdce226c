/*
 * One account's username, password and role, filled from JSON by Gson.
 */
package com.velsalia.sqramble.server;

public class User {
  public String username;
  public String password;
  public String role;
}
