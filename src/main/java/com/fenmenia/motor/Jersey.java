/*
 * Reads and writes a jersey record, and write emits the fields in the order read consumes them: a
 * type byte, a color int, a stripe count byte, then that many stripe ints. solid builds a
 * one-stripe jersey from a team's color.
 */
package com.fenmenia.motor;

final class Jersey {
    int type;
    int color = 0xFFFFFF;
    int[] stripes = new int[0];

    static Jersey solid(Team team) {
        Jersey jersey = new Jersey();
        jersey.stripes = new int[]{team.color};
        return jersey;
    }

    static Jersey read(ByteReader reader) {
        Jersey jersey = new Jersey();
        jersey.type = reader.readUnsignedByte();
        jersey.color = reader.readInt();
        int stripeCount = reader.readUnsignedByte();
        // Counts above three are rejected before allocation, although the byte allows up to 255.
        if (stripeCount > 3) {
            throw new IllegalStateException("una camiseta con más de tres franjas");
        }
        jersey.stripes = new int[stripeCount];
        int i = 0;
        while (i < stripeCount) {
            jersey.stripes[i] = reader.readInt();
            ++i;
        }
        return jersey;
    }

    void write(ByteWriter writer) {
        writer.writeByte(this.type).writeInt(this.color).writeByte(this.stripes.length);
        int[] stripeColors = this.stripes;
        int count = stripeColors.length;
        int index = 0;
        while (index < count) {
            int stripe = stripeColors[index];
            writer.writeInt(stripe);
            ++index;
        }
    }
}
