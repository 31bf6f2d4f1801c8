/*
 * Records one bubble move of a given kind from a start cell to an end cell, where a negative
 * coordinate marks a position off the board. The move can be passed between components through an
 * Android Parcel, written and read field by field in the same order, or as a single long that
 * packs all five values.
 */
package com.melvavik.bubbles.game;

import android.os.Parcel;
import android.os.Parcelable;

public class MoveInfo implements Parcelable {
	public final int kind; // The kind of bubble moved
	public final int startX, startY; // The starting location of the bubble
	public int endX, endY; // The ending location of the bubble

	public MoveInfo(int kind, int x0, int y0, int x1, int y1) {
		this.kind = kind;
		startX = x0;
		startY = y0;
		endX = x1;
		endY = y1;
	}

	public int deltaX() {
		return endX - startX;
	}

	public int deltaY() {
		return endY - startY;
	}

	public boolean startsOffBoard() {
		return startX < 0 || startY < 0;
	}

	/**
	 * True only when both the start and the end lie on the board.
	 */
	public boolean isOnBoard() {
		return endX >= 0 && endY >= 0 && startX >= 0 && startY >= 0;
	}

	public boolean endsOffBoard() {
		return endX < 0 || endY < 0;
	}

	// Each value is offset by 100 and stored in its own 12-bit field
	public long packToLong() {
		// Each value plus 100 must fit in 0..4095, so values from -100 to 3995 survive the round
		// trip. For example, a startX of -1 is stored as 99 in the lowest 12 bits, and larger
		// values would spill into the neighbouring field.
		return (long) (kind + 100) << 48 | (long) (startX + 100)
				| (long) (startY + 100) << 12 | (long) (endX + 100) << 24
				| (long) (endY + 100) << 36;
	}

	public static final Parcelable.Creator<MoveInfo> CREATOR = new Parcelable.Creator<MoveInfo>() {
		public MoveInfo createFromParcel(Parcel in) {
			return new MoveInfo(in);
		}

		public MoveInfo[] newArray(int size) {
			return new MoveInfo[size];
		}
	};

	public MoveInfo(long packedMessage) {
		// Reverses packToLong by masking each field, shifting it down and subtracting 100, so a
		// stored 99 decodes back to -1.
		this((int) (((packedMessage & 0xfff000000000000l) >>> 48) - 100),
				(int) ((packedMessage & 0x000000000000fffl) - 100),
				(int) (((packedMessage & 0x00000000000fff000l) >>> 12) - 100),
				(int) (((packedMessage & 0x0000000fff000000l) >>> 24) - 100),
				(int) (((packedMessage & 0x00000fff000000000l) >>> 36) - 100));
	}

	/**
	 * Reads in exactly the order writeToParcel writes, so changing only one of the two orders
	 * would swap fields.
	 */
	public MoveInfo(Parcel in) {
		this.kind = in.readInt();
		this.startX = in.readInt();
		this.startY = in.readInt();
		this.endX = in.readInt();
		this.endY = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.kind);
		dest.writeInt(this.startX);
		dest.writeInt(this.startY);
		dest.writeInt(this.endX);
		dest.writeInt(this.endY);
	}
}
