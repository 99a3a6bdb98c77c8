package com.calmevo.gpd;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Keys are the Base64 form of a SHA-1 digest over the text bytes followed by keydata; the 20-byte
 * digest gives a 28-character key.
 */
public class License {

  private static Random random;
  private static MessageDigest digest;
  private static final byte[] keydata = new byte[]{0, 0, 0, 0, 0,
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

  /**
   * @param args the command line arguments
   */
  public static void main(String[] args) {
    if (args.length == 0) {
      return;
    }

    String cmd = args[0];
    String[] cmdArgs = Arrays.copyOfRange(args, 1, args.length);
    // Commands: genbytes n, genkey text, validate text key, base64 text. Anything else, or a wrong
    // argument count, prints nothing.
    if (cmd.equalsIgnoreCase("genbytes") && cmdArgs.length == 1) {
      int n = Integer.parseInt(cmdArgs[0]);
      printRandomBytes(n);
    } else if (cmd.equalsIgnoreCase("genkey") && cmdArgs.length == 1) {
      String text = cmdArgs[0];
      println("License Text: " + text);
      println(" License Key: " + genKey(text));
    } else if (cmd.equalsIgnoreCase("validate") && cmdArgs.length == 2) {
      String text = cmdArgs[0];
      String key = cmdArgs[1];
      println(Boolean.toString(validateKey(text, key)));
    } else if (cmd.equalsIgnoreCase("base64") && cmdArgs.length == 1) {
      println(Base64.encodeBase64String(cmdArgs[0].getBytes()));
    }
  }

  static boolean validateKey(String text, String key) {
    if (isSpecialKey(key)) {
      return true;
    } else {
      return genKey(text).equals(key);
    }
  }

  /**
   * Only the first letters count once the parts are sorted: first letters A, D, G, J pass, while
   * A, D, G, K do not. StringUtils.split drops empty parts, so charAt(0) always has a character.
   */
  private static boolean isSpecialKey(String key) {
    // a special key consists of four parts separated by hyphens or spaces
    // once sorted, the first letters of the parts step by 3
    final String[] words = StringUtils.split(key.toLowerCase(), " -");
    Arrays.sort(words);

    if (words.length == 4) {
      for (int i = 0; i < 3; i++) {
        // check if subsequent first letters are stepping of 3
        if ((words[i].charAt(0) + 3) != words[i+1].charAt(0)) {
          return false;
        }
      }

      // everything's okay. Proceed
      return true;
    }
    return false;
  }

  static String genSpecialKey() {
    // a special key consists of four hyphen-separated parts of four
    // alphanumeric characters each
    // the first letters of the parts are increments of 3 of the lowest
    // lowest is between A to Q
    char[][] components = new char[4][];

    // Starting at Q at most, the fourth part starts at Q + 9 = Z, so every first letter stays a
    // capital.
    char startingLetter = (char) Utils.randInt('A', 'A' + 16);
    
    // generate the continuous serials of the first letter
    // later randomize them before returning
    for (int i = 0; i < 4; i++) {
      components[i] = new char[4];
      components[i][0] = startingLetter;
      // generate characters
      for (int j = 1; j <= 3; j++) {
        // generates numbers between 0 to 9, or alphabets A to Z
        int v = Utils.randInt(0, 35);
        // 0 to 9 become digits, 10 to 35 become A to Z.
        components[i][j] = (char) (v < 10 ? '0' + v : 'A' + v - 10);
      }

      startingLetter += 3;
    }

    List<char[]> clist = Arrays.asList(components);
    // randomize
    Collections.shuffle(clist);
    StringBuilder sb = new StringBuilder(20);
    boolean first = true;
    for (char[] comp : clist) {
      if (!first) {
        sb.append('-');
      } else {
        first = false;
      }
      sb.append(comp);
    }

    return sb.toString();
  }

  static String genKey(String text) {
    return genKey(text, keydata);
  }

  private static String genKey(String text, byte[] keydata) {
    if (digest == null) {
      try {
        digest = MessageDigest.getInstance("SHA-1");
      } catch (NoSuchAlgorithmException e) {
        Utils.logger.log(Level.WARNING, "genKey()", e);
      }
    }
    // getBytes uses the platform default charset, so non-ASCII text can give different keys on
    // different platforms.
    byte[] bytes = ArrayUtils.addAll(text.getBytes(), keydata);
    digest.update(bytes);
    return new String(Base64.encodeBase64(digest.digest()));
  }

  private static void printRandomBytes(int n) {
    // generate random bytes
    byte[] bytes = new byte[n];
    generateRandomBytes(bytes);

    // print the byte array
    StringBuilder b = new StringBuilder();
    final int bytesPerLine = 20;
    b.append("byte[] randomBytes = new byte[] {");
    for (int i = 0; i < bytes.length; i++) {
      if (i % bytesPerLine == 0) {
        b.append("\n       ");
      }
      b.append(Byte.toString(bytes[i]));
      if (i != bytes.length - 1) {
        b.append(", ");
      }
    }
    b.append("\n     };\n");
    print(b.toString());
  }

  private static void print(String text) {
    System.out.print(text);
  }

  private static void println(String text) {
    System.out.println(text);
  }

  public static void generateRandomBytes(byte[] bytes) {
    if (random == null) {
      random = new SecureRandom();
    }
    random.nextBytes(bytes);
  }

}
