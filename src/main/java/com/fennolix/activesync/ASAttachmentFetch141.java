/*
 * Pairs the attachment path string handed to an ItemOperations answer with the owning mail's
 * rights management flags.
 */
package com.fennolix.activesync;

/**
 * What an attachment ItemOperations answer needs: "attachment id\ntarget file" and the mail's IRM
 * flags.
 */
public class ASAttachmentFetch141
{
	public String path;
	public int IRMFlags;

	public ASAttachmentFetch141(String path, int IRMFlags)
	{
		this.path = path;
		this.IRMFlags = IRMFlags;
	}
}
