package com.calmevo.gpd;

import java.io.Serializable;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * A user is identified by username only, compared case-insensitively.
 */
final class User implements Serializable
{
   /**
    * Changing this makes stored serialized users unreadable.
    */
   static final long serialVersionUID = 20170630L;
   
   String username, passwordHash;

   public User(String username, String passwordHash)
   {
      this.username     = username;
      this.passwordHash = passwordHash;
   }
   
   /**
    * True only if every user and its username is non-null and non-empty. No arguments gives true.
    */
   static boolean checkUserValidity( User... users )
   {
      for( User u : users )
      {
         if( u == null || 
             u.username == null ||
             u.username.length() == 0 )
            return false;
      }
      return true;
   }
   
   //------------------
   // Higher-level methods

   @Override public int hashCode()
   {
      // Return hash of lowercase username
      // NOTE: Must be consistent with equals!
      return Objects.hashCode(StringUtils.lowerCase(username));
   }

   /**
    * The username is lowercased in hashCode, so equal users hash alike. A null username hashes to
    * 0 and equals only another null username.
    */
   @Override public boolean equals(Object obj)
   {
      // A user object equals another user object if the usernames match, case-insensitive
      // NOTE: Must be consistent with hash!
      
      if( this == obj )
         return true;
      if( obj == null )
         return false;
      if( obj instanceof User )
         return StringUtils.equalsIgnoreCase(username, ((User)obj).username);
      return false;
   }
}
