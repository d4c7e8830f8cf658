/*
 * A checked exception type for cloud manager errors, with no extra fields.
 */
package net.minolin.aziz.cloud;

public class CloudManagerException extends Exception {

}
