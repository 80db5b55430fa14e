/*
 * Reply of the document server when a file is deleted. The driver reads the body only to consume
 * it and uses none of its properties.
 */
package oracle.odc.commit.docs.docspojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Every property in the reply is ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeleteFileResponse {
}
