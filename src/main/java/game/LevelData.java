/*
 * Parses one packed byte array into sprite geometry: a hitbox, per-frame source rectangles, two
 * boxes per frame, animation sequences and attached pieces. A single cursor walks the array in a
 * fixed order, so the layout read here must match the data exactly. Positions are turned from
 * anchor-relative offsets into draw offsets from the origin, with a mirrored X computed for
 * flipped drawing. Attachment positions are finished last because the flipped ones need piece
 * widths. Any failure is logged, and the fields set before that point remain.
 */
package game;

public class LevelData
{
	
	byte hitboxX;
	byte hitboxY;
	byte hitWidth;
	byte hitHeight;
	byte frameCount;
	byte originX;
	byte originY;
	byte flipOffset;
	byte reserved;
	
	int[] imageX;
	int[] imageY;

	byte[] frameWidth;
	byte[] frameHeight;
	byte[] drawX;
	byte[] drawY;
	byte[] flippedDrawX;

	byte[] box1Width;
	byte[] box1Height;
	byte[] box1X;
	byte[] box1Y;
	byte[] flippedBox1X;

	byte[] box2Width;
	byte[] box2Height;
	byte[] box2X;
	byte[] box2Y;
	byte[] flippedBox2X;

	int animationCount;
	byte[][] animations;
	
	boolean[] frameFlag;
	
	byte[] attachmentCount;
	byte[][] attachmentPiece;
	byte[][] attachmentX;
	byte[][] attachmentY;
	byte[][] flippedAttachmentX;

	byte pieceCount;
	int[] pieceImageX;
	int[] pieceImageY;
	
	byte pieceWidth[];
	byte pieceHeight[];

	public LevelData(byte raw[]) {

		try
		{
			// Each hitbox value is read as a big-endian 16-bit pair but only the low byte survives
			// the cast; bytes 0x01,0x05 give 0x0105, stored as 5.
			hitboxX = (byte)(((raw[0]&0xFF) << 8) | (raw[1]&0xFF));
			hitboxY = (byte)(((raw[2]&0xFF) << 8) | (raw[3]&0xFF));
			hitWidth = (byte)(((raw[4]&0xFF) << 8) | (raw[5]&0xFF));
			hitHeight = (byte)(((raw[6]&0xFF) << 8) | (raw[7]&0xFF));
			
			// Cursor into raw; each read below advances it, so reordering any read shifts every
			// later field.
			int offset = 8;
			
			frameCount = raw[offset++];
			originX = raw[offset++];
			originY = raw[offset++];
			flipOffset = raw[offset++];
			reserved = raw[offset++];

			byte _x0[] = new byte[frameCount]; // x high
			byte _x1[] = new byte[frameCount]; // x low
			byte _y0[] = new byte[frameCount]; // y high
			byte _y1[] = new byte[frameCount]; // y low

			imageX = new int[frameCount]; // x
			imageY = new int[frameCount]; // y

			frameWidth = new byte[frameCount];
			frameHeight = new byte[frameCount];
			drawX = new byte[frameCount];
			drawY = new byte[frameCount];
			flippedDrawX = new byte[frameCount];

			byte box1OffsetX[] = new byte[frameCount];
			byte box1OffsetY[] = new byte[frameCount];
			box1Width = new byte[frameCount];
			box1Height = new byte[frameCount];

			byte anchorX[] = new byte[frameCount];
			byte anchorY[] = new byte[frameCount];
			byte box2OffsetX[] = new byte[frameCount];
			byte box2OffsetY[] = new byte[frameCount];

			box2Width = new byte[frameCount];
			box2Height = new byte[frameCount];
			box1X = new byte[frameCount];
			box1Y = new byte[frameCount];
			flippedBox1X = new byte[frameCount];
			box2X = new byte[frameCount];
			box2Y = new byte[frameCount];
			flippedBox2X = new byte[frameCount];
			
			frameFlag = new boolean[frameCount];
			
			for (int i = 0; i < frameCount; i++)
			{
				_x0[i] = raw[offset++];
				_x1[i] = raw[offset++];

				// Unsigned 16-bit source X; bytes 0x01,0x2C give 300.
				imageX[i] = (((_x0[i]&0xFF) << 8) | (_x1[i]&0xFF));
				
				_y0[i] = raw[offset++];
				_y1[i] = raw[offset++];

				imageY[i] = (((_y0[i]&0xFF) << 8) | (_y1[i]&0xFF));

				frameWidth[i] = raw[offset++];
				frameHeight[i] = raw[offset++];
				box1OffsetX[i] = raw[offset++];
				box1OffsetY[i] = raw[offset++];

				box1Width[i] = raw[offset++];
				box1Height[i] = raw[offset++];
				anchorX[i] = raw[offset++];
				anchorY[i] = raw[offset++];

				// Offset from origin to the frame's top-left; originX 10 and anchorX 4 give 6.
				drawX[i] = (byte)(originX - anchorX[i]);
				drawY[i] = (byte)(originY - anchorY[i]);

				// Mirrors the frame around the origin; originX 10, width 16, anchorX 4, flipOffset
				// 0 give 10 - 16 + 4 = -2.
				flippedDrawX[i] = (byte)(originX - frameWidth[i] + anchorX[i] + flipOffset);
				box2OffsetX[i] = raw[offset++];
				box2OffsetY[i] = raw[offset++];
				box2Width[i] = raw[offset++];
				box2Height[i] = raw[offset++];

				// Box offsets are relative to the anchor, so the anchor is subtracted to make them
				// relative to the origin, as for drawX.
				box1X[i] = (byte)(originX + box1OffsetX[i] - anchorX[i]);
				box1Y[i] = (byte)(originY + box1OffsetY[i] - anchorY[i]);

				// Mirrored box start: the box's far edge is reflected, so its width is subtracted;
				// offset 3, width 5, originX 10, anchorX 4 give 10 - 3 - 5 + 4 = 6.
				flippedBox1X[i] = (byte)(originX - box1OffsetX[i] - box1Width[i] + anchorX[i] + flipOffset);
				box2X[i] = (byte)(originX + box2OffsetX[i] - anchorX[i]);
				box2Y[i] = (byte)(originY + box2OffsetY[i] - anchorY[i]);

				flippedBox2X[i] = (byte)(originX - box2OffsetX[i] - box2Width[i] + anchorX[i] + flipOffset);

				// One flag byte per frame; only the value 1 counts as true.
				if (raw[offset] == 1)
				{
					frameFlag[i] = true;
				}
				else
				{
					frameFlag[i] = false;
				}
				
				offset++;

			}
			
			animationCount = raw[offset++];
			// Rows are fixed at 11 bytes; entries past a sequence's stored length stay 0, and a
			// length above 11 ends parsing in the catch below.
			animations = new byte[animationCount][11];
			for (int i = 0; i < animationCount; i++)
			{
				byte len = raw[offset++];
				for (int j = 0; j < len; j++) animations[i][j] = raw[offset++];
			}
			
			attachmentCount = new byte[frameCount];
			// Each frame holds up to 3 attachments.
			attachmentPiece = new byte[frameCount][3];
			byte offsetX[][] = new byte[frameCount][3];
			byte offsetY[][] = new byte[frameCount][3];
			attachmentX = new byte[frameCount][3];
			attachmentY = new byte[frameCount][3];
			flippedAttachmentX = new byte[frameCount][3];
			pieceCount = raw[offset++];
			pieceImageX = new int[pieceCount];
			pieceImageY = new int[pieceCount];
			pieceWidth = new byte[pieceCount];
			pieceHeight = new byte[pieceCount];
			// All per-frame attachment counts come before any attachment record, and the records
			// come before the piece table.
			for (int i = 0; i < frameCount; i++) attachmentCount[i] = raw[offset++];
				
			for (int i = 0; i < frameCount; i++)
			{
				if (attachmentCount[i] != 0)
				{
					for (int j = 0; j < attachmentCount[i]; j++)
					{
						attachmentPiece[i][j] = raw[offset++];
						offsetX[i][j] = raw[offset++];
						offsetY[i][j] = raw[offset++];
					}
				}
			}
						
			for (int i = 0; i < pieceCount; i++)
			{
				byte w0 = raw[offset++];
				byte w1 = raw[offset++];
				
				pieceImageX[i] = (((w0&0xFF) << 8) | (w1&0xFF));
				
				byte x0 = raw[offset++];
				byte x1 = raw[offset++];
				
				pieceImageY[i] = (((x0&0xFF) << 8) | (x1&0xFF));

				pieceWidth[i] = raw[offset++];
				pieceHeight[i] = raw[offset++];
			}
						
			// Runs after the piece table is read because the flipped X needs the attached piece's
			// width.
			for (int i = 0; i < frameCount; i++)
			{
				if (attachmentCount[i] != 0)
				{
					for (int j = 0; j < attachmentCount[i]; j++)
					{
						attachmentX[i][j] = (byte)(drawX[i] + offsetX[i][j]);
						attachmentY[i][j] = (byte)(drawY[i] + offsetY[i][j]);
						// Piece numbers are 1-based, hence the -1; offset 2, piece width 8,
						// originX 10, anchorX 4 give 10 - 2 - 8 + 4 = 4.
						flippedAttachmentX[i][j] = (byte)(originX - offsetX[i][j] - pieceWidth[attachmentPiece[i][j] - 1] + anchorX[i] + flipOffset); 

					}
				}
			}
			
		}
		catch (Exception e)
		{
			GameMain.logException(e);
		}

	}
}
