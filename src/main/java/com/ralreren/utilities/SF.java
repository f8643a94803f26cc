/*
 * Joins an int array into one string with del between elements; for example, {1, 2} with ", "
 * gives "1, 2", and null or empty input gives an empty string.
 */
package com.ralreren.utilities;

public class SF {
    public static String join(int[] arr, String del) {
        if(arr == null || arr.length == 0) return "";
        StringBuilder sb = new StringBuilder(256);
        sb.append(arr[0]);
        for(int i = 1;i < arr.length;i++) {
            sb.append(del);
            sb.append(arr[i]);
        }
        return sb.toString();
    }
}
