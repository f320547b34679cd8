package com.tallezo.client.prettyprinter;

/**
 * A piece of work that a formatter saves while it lays out a tree, to be done once the whole
 * layout is finished. Jobs are held by the <code>PostLayoutJobQueue</code> of the formatter,
 * keyed by an identifier, and handled by their type when the queue is emptied.
 *
 * @see com.tallezo.client.prettyprinter.PostLayoutJobQueue
 */
public interface PostLayoutJob {
}
