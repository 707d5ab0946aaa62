package ValdaLia;

import java.util.Vector;

/**
 * A parse node whose content is a sequence of child nodes. It parses incrementally across calls as
 * more data arrives.
 */
abstract class CompositeParseNode extends Asn1Element {
    private int bytesRead = 0;
    Vector children = new Vector();

    public CompositeParseNode() {
        this.tag = 49;
    }

    public void addChild(Asn1Element child) {
        this.children.add(child);
    }

    public int size() {
        return this.children.size();
    }

    public Asn1Element getChild(int index) {
        return (Asn1Element)this.children.get(index);
    }

    @Override
    protected int decodeContent(byte[] data, int offset) {
        // If the last child is incomplete it is resumed instead of starting a new one. Returning
        // early leaves that child in place so the next call continues it.
        while(!this.complete) {
            int size = this.children.size();
            Asn1Element child;
            if(size > 0 && !this.getChild(size - 1).complete) {
                child = this.getChild(size - 1);
            } else {
                // An indefinite length ends with two zero bytes where the next child would begin.
                if(this.indefinite && data.length < offset + 2) {
                    return offset;
                }
                if(this.indefinite && byteAt(data, offset) == 0 && byteAt(data, offset + 1) == 0) {
                    this.complete = true;
                    return offset + 2;
                }
                child = this.createChild();
                this.children.add(child);
            }

            child.setTopLevel(false);
            int next = child.decode(data, offset);
            if(!child.complete) {
                return next;
            }

            child.finish();
            offset = this.consumeBytes(child.headerLength + child.length, data, next);
        }

        return offset;
    }

    protected abstract Asn1Element createChild();

    /**
     * Each finished child adds its header plus content length to bytesRead. A definite-length node
     * completes once the total reaches its length. An indefinite one completes only when both
     * terminating zero bytes are present in data.
     */
    protected int consumeBytes(int count, byte[] data, int offset) {
        this.bytesRead += count;
        if(this.indefinite) {
            // indefinite length ends with two zero bytes
            if(data.length > offset + 1 && byteAt(data, offset) == 0 && byteAt(data, offset + 1) == 0) {
                this.complete = true;
                offset += 2;
            }
        } else if(this.bytesRead >= this.length) {
            this.complete = true;
        }

        return offset;
    }
}
