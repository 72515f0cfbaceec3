/*
 * Loads a binary sprite from a little-endian byte array and draws or measures it through MIDP
 * Graphics, and it also renders bitmap-font text whose glyphs are the parts of frame 1.
 * parseSprite reads the sections in a fixed order: modules, parts, frames, cells, rows, then
 * palettes and pixel data. Each reader returns the offset where the next section starts. Each
 * module's pixels are decoded into indices and wrapped in an in-memory PNG (CRC-32 and Adler-32
 * computed here), which becomes one Image per palette. Drawing goes from cell to frame to part to
 * module. Measuring runs the same path with a null Graphics while the static measureMode is set,
 * so drawModule grows static bounds instead of painting. The PNG, decode and wrap buffers, the
 * bounds and the text range are static and shared by every instance, and loadFont needs sprite
 * data already loaded because its metrics come from frames 0 and 1.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
   public static int version = 1503;
   /**
    * Per hash bucket, a flat run of (uppercased char code, glyph part index) pairs filled by
    * loadFont and scanned by lookupChar.
    */
   private int[][] charTable;
   /**
    * Number of hash buckets; a character goes to bucket code % charBuckets, so this must be
    * nonzero before any lookup.
    */
   private int charBuckets;
   private int lineSpacing;
   private int fontHeight;
   private int fontAscent;
   private int fontDescent;
   private int spaceWidth;
   private int charSpacing;
   /**
    * Height of part 0 of frame 0 plus the Y offset of part 1; lineSpacing plus this value is the
    * vertical pitch between text lines.
    */
   private int lineHeight;
   /**
    * When set, drawString draws the underscore glyph centred under every glyph and space.
    */
   private boolean underlined;
   /**
    * When set, each glyph is drawn twice one pixel apart and takes one extra pixel, both when
    * measuring and when wrapping.
    */
   private boolean bold;
   /**
    * Static result of wrapText: slot 0 holds the line count, then each line has its end index and
    * pixel width. Every call overwrites it, for all instances.
    */
   private static short[] wrapBuffer = null;
   /**
    * When non-negative, measureText and drawString handle only the characters in [rangeStart,
    * rangeEnd). drawWrappedString sets them for each line and puts both back to -1 afterwards.
    */
   private static int rangeStart = -1;
   private static int rangeEnd = -1;
   /**
    * Width and height computed by the latest measureText call; drawString reads them for
    * alignment.
    */
   private static int lastTextWidth;
   private static int lastTextHeight;
   /**
    * Byte sequences that buildImage copies into pngBuffer to frame the generated image and its
    * chunks.
    */
   private static final byte[] pngSignature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
   private static final byte[] pngIhdrType = new byte[]{73, 72, 68, 82};
   private static final byte[] pngPlteType = new byte[]{80, 76, 84, 69};
   private static final byte[] pngTrnsType = new byte[]{116, 82, 78, 83};
   private static final byte[] pngIdatType = new byte[]{73, 68, 65, 84};
   private static final byte[] pngIendType = new byte[]{73, 69, 78, 68};
   private static final byte[] ihdrHeader = new byte[]{8, 6, 0, 0, 0};
   private static final byte[] ihdrTail = new byte[]{8, 3, 0, 0, 0};
   private static final byte[] iendChunk = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
   private static final byte[] zlibHeader = new byte[]{120, -100, 1};
   /**
    * Output buffer of 57344 bytes, allocated at class init, holding one generated PNG at a time;
    * its palette chunks stay in place so the next image can reuse them.
    */
   private static byte[] pngBuffer;
   /**
    * Write cursor into pngBuffer; buildImage resets it to 0 for each image.
    */
   private static int pngPos;
   /**
    * Offset of the current chunk's type field, where endChunk's CRC starts.
    */
   private static int chunkStart;
   /**
    * CRC-32 lookup table filled once by the static initializer.
    */
   private static int[] crcTable = new int[256];
   private static int paletteOffset = 0;
   private boolean clipped;
   private int frameCursor;
   private int savedPalette;
   private static int cacheKeyA = -1;
   private static int cacheKeyB = -1;
   /**
    * 1 while a measure method runs, which makes drawModule record bounds instead of drawing;
    * static, so it affects every Sprite during that call.
    */
   private static int measureMode = 0;
   /**
    * Shared 57344-byte buffer for decoded pixel indices, allocated on first decode.
    */
   private static byte[] decodeBuffer = null;
   /**
    * Number of modules from the module table; 0 or less makes parseSprite skip palettes and
    * images.
    */
   private int moduleCount;
   /**
    * Module origins, allocated when flag bit 2 or 32 is set and filled only for type-0 modules
    * under bit 32.
    */
   private short[] originX;
   private short[] originY;
   /**
    * Module sizes stored as shorts; the getters read them unsigned.
    */
   private short[] moduleWidths;
   private short[] moduleHeights;
   /**
    * The extra values of arc and triangle modules packed back to back; polyIndex holds (module
    * index, start offset) pairs into it.
    */
   private short[] polyPoints;
   private short[] polyIndex;
   /**
    * Part count of each frame; frameStart gives the index of that frame's first part in the part
    * arrays.
    */
   private byte[] frameSlots;
   private short[] frameStart;
   /**
    * Four entries per frame from the optional section under flag 0x8000, kept as raw bytes or as
    * 16-bit values depending on flag bit 1024.
    */
   private byte[] extraBlock;
   private short[] frameDeltas;
   /**
    * Running sums of the per-frame bytes read under flag 0x8000, with one extra slot at the end
    * for the total.
    */
   private short[] frameDeltaSums;
   /**
    * Part table: moduleIds holds a module index, or a frame index when part flag bit 16 is set.
    * moduleDx and moduleDy are the part offsets, and the low 4 bits of moduleFlags are XORed into
    * the transform.
    */
   private byte[] moduleIds;
   private short[] moduleDx;
   private short[] moduleDy;
   private byte[] moduleFlags;
   /**
    * One flag byte per row; rowOffsets gives the index of each row's first cell in the cell
    * arrays.
    */
   byte[] frameFlags;
   private short[] rowOffsets;
   /**
    * Cell table: the frame each cell shows, a byte returned by getCellPixel, an offset and
    * transform flags.
    */
   private byte[] cellFrameIds;
   private byte[] cellPixels;
   private short[] cellDx;
   private short[] cellDy;
   private byte[] cellFlags;
   /**
    * When currentFrame is not negative, drawModule replaces each module index with
    * animationFrames[currentFrame][idx] before drawing.
    */
   private short[][] animationFrames;
   private int currentFrame;
   /**
    * Format bits read by parseSprite; they choose which optional sections appear and whether
    * offsets and sizes are 8 or 16 bits wide.
    */
   private int flags;
   /**
    * ARGB colors per palette, needed only while images are built; parseSprite sets this back to
    * null afterwards.
    */
   private int[][] palettes;
   private int paletteCount;
   /**
    * Entries per palette; a stored 0 means 256.
    */
   private int paletteSize;
   /**
    * Row of images used by drawModule; text control code 1 can switch it.
    */
   private int paletteIndex;
   /**
    * Set once any loaded color is not fully opaque or the encoding carries alpha, and only ever
    * set to true. It adds a tRNS chunk to every image built afterwards.
    */
   private boolean hasAlpha;
   /**
    * Pixel encoding code read after the palettes; it selects the branch in decodeRows.
    */
   private short encoding;
   /**
    * For the two encodings that pack an index and a run length in one byte, the low indexShift
    * bits (masked by indexMask) are the palette index and the higher bits are the run.
    */
   private int indexMask;
   private int indexShift;
   private final boolean legacyMode;
   /**
    * images[palette][module]; rows exist only for palettes selected by imageMask.
    */
   private Image[][] images;
   private static int spareCounter = 0;
   /**
    * Maps transform & 7 to the Image transform constant passed to drawRegion or createImage.
    */
   private static final int[] flipModes = new int[]{0, 2, 1, 3, 5, 7, 4, 6};
   /**
    * Module kinds as drawModule uses them: 0 image, 1 rectangle outline, 2 filled rectangle, 3 arc
    * outline, 4 filled arc, 5 size only, 6 triangle outline, 7 filled triangle.
    */
   private byte[] moduleKinds;
   private int[] moduleColors;
   /**
    * Bounds grown by drawModule in measure mode; the measure methods reset them to MAX/MIN
    * sentinels first.
    */
   private static int boundsLeft;
   private static int boundsTop;
   private static int boundsRight;
   private static int boundsBottom;
   /**
    * Scratch array that getFrameWidth and getFrameHeight pass to measureFrameSimple.
    */
   private static int[] boundsBuffer = new int[4];

   public void loadSprite(byte[] file, int offset) {
      // Mask 16777215 has the low 24 bits set, so palettes 0 to 23 are read if present; imageMask
      // 1 builds images for palette 0 only.
      this.parseSprite(file, offset, 16777215, 1, null);
   }

   private int readModuleTable(int offset, byte[] data) {
      // All multi-byte values are little-endian, low byte first: bytes 0x05 0x01 give 261.
      this.moduleCount = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
      if(this.moduleCount > 0) {
         int polyModuleCount = 0;
         int polyPointCount = 0;
         short[][] modulePoints = null;
         this.moduleKinds = new byte[this.moduleCount];
         this.moduleColors = new int[this.moduleCount];
         boolean readColor = false;
         boolean readCoords = false;
         boolean readSize = false;
         // Origins are allocated when bit 2 or bit 32 is set, but values are read below only under
         // bit 32.
         if((this.flags & 34) != 0) {
            this.originX = new short[this.moduleCount];
            this.originY = new short[this.moduleCount];
         }

         this.moduleWidths = new short[this.moduleCount];
         this.moduleHeights = new short[this.moduleCount];

         // Each module starts with a type byte: 0 image (origin and size), 255 and 254 rectangles
         // (color and size), 253 size only, 252 and 251 arcs (color, size, two values), 250 and
         // 249 triangles (color and four values, no size).
         for(int moduleIdx = 0; moduleIdx < this.moduleCount; ++moduleIdx) {
            boolean isTwoPoints = false;
            boolean isFourPoints = false;
            if((data[offset] & 255) == 0) {
               ++offset;
               this.moduleKinds[moduleIdx] = 0;
               readColor = false;
               readCoords = true;
               readSize = true;
            } else if((data[offset] & 255) == 255) {
               ++offset;
               this.moduleKinds[moduleIdx] = 1;
               readColor = true;
               readCoords = false;
               readSize = true;
            } else if((data[offset] & 255) == 254) {
               ++offset;
               this.moduleKinds[moduleIdx] = 2;
               readColor = true;
               readCoords = false;
               readSize = true;
            } else if((data[offset] & 255) == 253) {
               ++offset;
               this.moduleKinds[moduleIdx] = 5;
               readColor = false;
               readCoords = false;
               readSize = true;
            } else if((data[offset] & 255) == 252) {
               ++offset;
               this.moduleKinds[moduleIdx] = 3;
               readColor = true;
               readCoords = false;
               readSize = true;
               isTwoPoints = true;
            } else if((data[offset] & 255) == 251) {
               ++offset;
               this.moduleKinds[moduleIdx] = 4;
               readColor = true;
               readCoords = false;
               readSize = true;
               isTwoPoints = true;
            } else if((data[offset] & 255) == 250) {
               ++offset;
               this.moduleKinds[moduleIdx] = 6;
               readColor = true;
               readCoords = false;
               readSize = false;
               isFourPoints = true;
            } else if((data[offset] & 255) == 249) {
               ++offset;
               this.moduleKinds[moduleIdx] = 7;
               readColor = true;
               readCoords = false;
               readSize = false;
               isFourPoints = true;
            } else {
               // Unknown type: the previous module's read settings are reused
               BaseCanvas.report(false, "Invalid module type : " + (data[offset] & 255) + "   module #" + moduleIdx);
            }

            // Color is a 32-bit little-endian int handed straight to Graphics.setColor.
            if(readColor) {
               this.moduleColors[moduleIdx] = (data[offset++] & 255) + ((data[offset++] & 255) << 8) + ((data[offset++] & 255) << 16) + ((data[offset++] & 255) << 24);
            }

            if(readCoords && (this.flags & 32) != 0) {
               this.originX[moduleIdx] = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
               this.originY[moduleIdx] = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
            }

            if(readSize) {
               // Without flag bit 16 each size is one unsigned byte (0 to 255); with it each is 16
               // bits.
               if((this.flags & 16) == 0) {
                  this.moduleWidths[moduleIdx] = (short)(data[offset++] & 255);
                  this.moduleHeights[moduleIdx] = (short)(data[offset++] & 255);
               } else {
                  this.moduleWidths[moduleIdx] = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
                  this.moduleHeights[moduleIdx] = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
               }
            }

            // Arc modules carry two values that drawModule passes as start and arc angles;
            // triangle modules carry four, the other two corners relative to the draw position.
            if(isTwoPoints) {
               if(modulePoints == null) {
                  modulePoints = new short[this.moduleCount][];
               }

               short[] twoPoints = new short[2];
               twoPoints[0] = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
               twoPoints[1] = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
               modulePoints[moduleIdx] = twoPoints;
               ++polyModuleCount;
               polyPointCount += 2;
            }

            if(isFourPoints) {
               if(modulePoints == null) {
                  modulePoints = new short[this.moduleCount][];
               }

               short[] fourPoints = new short[4];
               fourPoints[0] = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
               fourPoints[1] = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
               fourPoints[2] = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
               fourPoints[3] = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
               modulePoints[moduleIdx] = fourPoints;
               ++polyModuleCount;
               polyPointCount += 4;
            }
         }

         // Second pass copies the per-module values into one array. Example: an arc at module 2
         // and a triangle at module 5 give polyIndex {2,0,5,2} and six entries in polyPoints.
         if(polyModuleCount > 0) {
            this.polyPoints = new short[polyPointCount];
            this.polyIndex = new short[polyModuleCount << 1];
            int j = 0;
            short k = 0;

            for(short moduleIdx = 0; moduleIdx < this.moduleCount; ++moduleIdx) {
               int pointCount = -1;
               if(this.moduleKinds[moduleIdx] == 3 || this.moduleKinds[moduleIdx] == 4) {
                  pointCount = 2;
               }

               if(this.moduleKinds[moduleIdx] == 6 || this.moduleKinds[moduleIdx] == 7) {
                  pointCount = 4;
               }

               if(pointCount > 0) {
                  this.polyIndex[(j << 1) + 0] = moduleIdx;
                  this.polyIndex[(j << 1) + 1] = k;

                  for(int i = 0; i < pointCount; ++i) {
                     this.polyPoints[k++] = modulePoints[moduleIdx][i];
                  }

                  // Each per-module array is dropped once copied, so only the packed arrays
                  // remain.
                  modulePoints[moduleIdx] = null;
                  ++j;
               }
            }
         }

         modulePoints = null;
         return offset;
      } else {
         return offset;
      }
   }

   /**
    * Reads the part table that frames index into: module id, offset and a flag byte per part, in
    * that order.
    */
   private int readModuleOffsets(int offset, byte[] data) {
      short count = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
      if(count > 0) {
         this.moduleIds = new byte[count];
         this.moduleDx = new short[count];
         this.moduleDy = new short[count];
         this.moduleFlags = new byte[count];

         for(int i = 0; i < count; ++i) {
            this.moduleIds[i] = data[offset++];
            // Without flag bit 1024 offsets are signed single bytes (-128 to 127); with it they
            // are 16-bit values.
            if((this.flags & 1024) == 0) {
               this.moduleDx[i] = data[offset++];
               this.moduleDy[i] = data[offset++];
            } else {
               this.moduleDx[i] = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
               this.moduleDy[i] = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
            }

            this.moduleFlags[i] = data[offset++];
         }
      }

      return offset;
   }

   private int readFrameHeaders(int offset, byte[] data) {
      // The optional section under flag 0x8000 holds four entries per frame, copied as raw bytes
      // or read as shorts depending on bit 1024.
      if((this.flags & 0x8000) != 0) {
         short cntFrames = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
         if((this.flags & 1024) == 0) {
            this.extraBlock = new byte[cntFrames << 2];
            System.arraycopy(data, offset, this.extraBlock, 0, cntFrames << 2);
            offset += cntFrames << 2;
         } else {
            this.frameDeltas = new short[cntFrames << 2];
            offset = this.readShorts(data, offset, this.frameDeltas, 0, cntFrames << 2, false, false);
         }
      }

      // Each frame record is a part count, one skipped byte and the 16-bit index of its first
      // part, plus one signed byte when flag 0x8000 is set.
      short count = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
      if(count > 0) {
         this.frameSlots = new byte[count];
         this.frameStart = new short[count];
         short sum = 0;
         if((this.flags & 0x8000) != 0) {
            this.frameDeltaSums = new short[count + 1];
         }

         for(int j = 0; j < count; ++j) {
            this.frameSlots[j] = data[offset++];
            // skipped byte
            ++offset;
            this.frameStart[j] = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
            if((this.flags & 0x8000) != 0) {
               // Slot j holds the sum of the bytes before frame j. Bytes 2 and 3 for two frames
               // give sums 0, 2 and the total 5 in the final slot.
               this.frameDeltaSums[j] = sum;
               sum += data[offset++];
            }
         }

         if((this.flags & 0x8000) != 0) {
            this.frameDeltaSums[this.frameDeltaSums.length - 1] = sum;
         }
      }

      return offset;
   }

   /**
    * Reads cells: frame id, pixel byte, offset (signed bytes, or 16 bits under flag 262144) and a
    * flag byte each.
    */
   private int readCells(int offset, byte[] data) {
      short cntCells = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
      if(cntCells > 0) {
         this.cellFrameIds = new byte[cntCells];
         this.cellPixels = new byte[cntCells];
         this.cellDx = new short[cntCells];
         this.cellDy = new short[cntCells];
         this.cellFlags = new byte[cntCells];

         for(int i = 0; i < cntCells; ++i) {
            this.cellFrameIds[i] = data[offset++];
            this.cellPixels[i] = data[offset++];
            if((this.flags & 262144) == 0) {
               this.cellDx[i] = data[offset++];
               this.cellDy[i] = data[offset++];
            } else {
               this.cellDx[i] = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
               this.cellDy[i] = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
            }

            this.cellFlags[i] = data[offset++];
         }
      }

      return offset;
   }

   /**
    * Reads one record per row: flag byte, skipped byte, and the 16-bit index of the row's first
    * cell.
    */
   private int readFrameFlags(int offset, byte[] data) {
      short cntFrames = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
      if(cntFrames > 0) {
         this.frameFlags = new byte[cntFrames];
         this.rowOffsets = new short[cntFrames];

         for(int i = 0; i < cntFrames; ++i) {
            this.frameFlags[i] = data[offset++];
            // skipped byte
            ++offset;
            this.rowOffsets[i] = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
         }
      }

      return offset;
   }

   /**
    * Readers run in file order and each continues from the offset returned by the one before, so
    * changing the order breaks the parse.
    */
   private void parseSprite(byte[] data, int offs, int paletteMask, int imageMask, Image image) {
      if(data == null) {
         BaseCanvas.report(false, "Cant load sprite, file[] is null");
      } else {
         BaseCanvas.traceLoad();
         // The two version bytes are consumed so the 32-bit flags start at the right offset.
         short usFormatVersion = (short)((data[offs++] & 255) + ((data[offs++] & 255) << 8));
         this.flags = (data[offs++] & 255) + ((data[offs++] & 255) << 8) + ((data[offs++] & 255) << 16) + ((data[offs++] & 255) << 24);
         offs = this.readModuleTable(offs, data);
         offs = this.readModuleOffsets(offs, data);
         offs = this.readFrameHeaders(offs, data);
         offs = this.readCells(offs, data);
         offs = this.readFrameFlags(offs, data);
         // With no modules, palettes and pixel data are not read.
         if(this.moduleCount <= 0) {
            BaseCanvas.traceLoad();
         } else {
            try {
               // Flag bit 16777216 marks palette and pixel data after the tables; readPalettes
               // builds the images from it.
               if((this.flags & 16777216) != 0) {
                  offs = this.readPalettes(offs, data, paletteMask, imageMask);
               }

               // Room for 20 animation tables; currentFrame -1 makes drawModule use module indices
               // as given.
               this.animationFrames = new short[20][];
               this.currentFrame = -1;
               // Colors are dropped once the images exist, so buildImage can only run during
               // loading.
               this.palettes = null;
               BaseCanvas.traceLoad();
            } catch (Exception exc) {
               exc.printStackTrace();
               BaseCanvas.report(false, "Asprite.Load. error while loading sprite : " + exc);
            }
         }
      }
   }

   /**
    * Any non-negative value makes drawModule remap module indices through that entry of
    * animationFrames.
    */
   public void setFrame(int frameIdx) {
      this.currentFrame = frameIdx;
   }

   /**
    * A row's cells start at rowOffsets[row]; the byte is returned unsigned, 0 to 255.
    */
   public int getCellPixel(int row, int cell) {
      return this.cellPixels[this.rowOffsets[row] + cell] & 255;
   }

   public int getFrameFlag(int frameIdx) {
      return this.frameFlags[frameIdx] & 255;
   }

   public int getFrameSlots(int frameIdx) {
      return this.frameSlots[frameIdx] & 255;
   }

   /**
    * Masking with 0xFFFF reads the stored short unsigned, 0 to 65535.
    */
   public int getModuleWidth(int moduleIdx) {
      return this.moduleWidths[moduleIdx] & 0xFFFF;
   }

   public int getModuleHeight(int moduleIdx) {
      return this.moduleHeights[moduleIdx] & 0xFFFF;
   }

   /**
    * Offsets are returned signed, as stored.
    */
   private int getCellDx(int cellIdx) {
      return this.cellDx[cellIdx];
   }

   private int getCellDy(int cellIdx) {
      return this.cellDy[cellIdx];
   }

   private int getModuleDx(int partIdx) {
      return this.moduleDx[partIdx];
   }

   private int getModuleDy(int partIdx) {
      return this.moduleDy[partIdx];
   }

   /**
    * Measures the frame at the origin with no transform. A frame with no parts leaves the
    * sentinels, and MIN_VALUE minus MAX_VALUE wraps to 1.
    */
   public int getFrameWidth(int frameIdx) {
      this.measureFrameSimple(boundsBuffer, frameIdx, 0, 0, 0);
      return boundsBuffer[2] - boundsBuffer[0];
   }

   public int getFrameHeight(int frameIdx) {
      this.measureFrameSimple(boundsBuffer, frameIdx, 0, 0, 0);
      return boundsBuffer[3] - boundsBuffer[1];
   }

   /**
    * Parts of a frame are contiguous, so part p of frame f sits at frameStart[f] + p.
    */
   public int getPartOffsetX(int frameIdx, int part) {
      return this.getModuleDx(this.frameStart[frameIdx] + part);
   }

   public int getPartOffsetY(int frameIdx, int part) {
      return this.getModuleDy(this.frameStart[frameIdx] + part);
   }

   /**
    * Width of the module that the part references; for a part that references a frame it reads
    * that frame index as a module index.
    */
   public int getPartWidth(int frameIdx, int part) {
      return this.getModuleWidth(this.moduleIds[this.frameStart[frameIdx] + part] & 255);
   }

   public int getPartHeight(int frameIdx, int part) {
      return this.getModuleHeight(this.moduleIds[this.frameStart[frameIdx] + part] & 255);
   }

   /**
    * Sentinels must be set before drawing and measureMode cleared afterwards, because drawModule
    * only ever shrinks the minimums and grows the maximums.
    */
   public void measureFrame(int[] bounds, int anim, int frame, int x, int y, int transform) {
      boundsLeft = Integer.MAX_VALUE;
      boundsTop = Integer.MAX_VALUE;
      boundsRight = Integer.MIN_VALUE;
      boundsBottom = Integer.MIN_VALUE;
      measureMode = 1;
      this.drawFrame(null, anim, frame, x, y, transform);
      measureMode = 0;
      bounds[0] = boundsLeft;
      bounds[1] = boundsTop;
      bounds[2] = boundsRight;
      bounds[3] = boundsBottom;
   }

   public void measureFrameSimple(int[] bounds, int index, int x, int y, int transform) {
      boundsLeft = Integer.MAX_VALUE;
      boundsTop = Integer.MAX_VALUE;
      boundsRight = Integer.MIN_VALUE;
      boundsBottom = Integer.MIN_VALUE;
      measureMode = 1;
      this.drawFrameSimple(null, index, x, y, transform);
      measureMode = 0;
      bounds[0] = boundsLeft;
      bounds[1] = boundsTop;
      bounds[2] = boundsRight;
      bounds[3] = boundsBottom;
   }

   public void measureModule(int[] bounds, int index, int x, int y, int transform) {
      boundsLeft = Integer.MAX_VALUE;
      boundsTop = Integer.MAX_VALUE;
      boundsRight = Integer.MIN_VALUE;
      boundsBottom = Integer.MIN_VALUE;
      measureMode = 1;
      this.drawModule(null, index, x, y, transform);
      measureMode = 0;
      bounds[0] = boundsLeft;
      bounds[1] = boundsTop;
      bounds[2] = boundsRight;
      bounds[3] = boundsBottom;
   }

   /**
    * Frames exist only if the frame table had a nonzero count.
    */
   public int getFrameCount() {
      return this.frameSlots == null?0:this.frameSlots.length;
   }

   public void drawFrame(Graphics g, int anim, int frame, int x, int y, int transform) {
      this.drawFrameAt(g, anim, frame, x, y, transform, 0, 0);
   }

   /**
    * Draws the given cell of the given row. The cell names a frame, shifted by the cell offset and
    * transformed by the cell's flag bits.
    */
   public void drawFrameAt(Graphics g, int row, int cell, int x, int y, int transform, int extraDx, int extraDy) {
      int cellIdx = this.rowOffsets[row] + cell;
      int frameId = this.cellFrameIds[cellIdx] & 255;
      int dx = extraDx - this.getCellDx(cellIdx);
      int dy = extraDy - this.getCellDy(cellIdx);
      // ^ binds looser than &, so only the low 4 cell flag bits are XORed into the transform.
      this.drawFrameEx(g, frameId, x - dx, y - dy, transform ^ this.cellFlags[cellIdx] & 15, dx, dy, false);
   }

   /**
    * Draws frame iFrame at (x, y) with no extra offset and no part mirroring.
    */
   public void drawFrameSimple(Graphics g, int iFrame, int x, int y, int transform) {
      this.drawFrameEx(g, iFrame, x, y, transform, 0, 0, false);
   }

   /**
    * Parts are drawn in table order, so later parts paint over earlier ones; extraDx and extraDy
    * pass through unchanged to nested frames.
    */
   public void drawFrameEx(Graphics g, int iFrame, int x, int y, int transform, int extraDx, int extraDy, boolean flipModule) {
      int partCount = this.frameSlots[iFrame] & 255;

      for(int i = 0; i < partCount; ++i) {
         this.drawPart(g, iFrame, i, x, y, transform, extraDx, extraDy, flipModule);
      }

   }

   private void drawFrameDefault(Graphics g, int frameIdx, int part, int x, int y, int transform) {
      this.drawPart(g, frameIdx, part, x, y, transform, 0, 0, false);
   }

   /**
    * Draws one part: a nested frame when part flag bit 16 is set, otherwise a module at the part's
    * offset.
    */
   private void drawPart(Graphics g, int frameIdx, int part, int x, int y, int transform, int extraDx, int extraDy, boolean flipModule) {
      int nPart = this.frameStart[frameIdx] + part;
      int partFlags = this.moduleFlags[nPart] & 255;
      int targetId = this.moduleIds[nPart] & 255;
      int dx;
      int dy;
      if((partFlags & 16) != 0) {
         dx = x + this.getModuleDx(nPart);
         dy = y + this.getModuleDy(nPart);
      } else {
         dx = x + this.getModuleDx(nPart);
         dy = y + this.getModuleDy(nPart);
      }

      if((partFlags & 16) != 0) {
         // the part references another frame
         this.drawFrameEx(g, targetId, dx, dy, transform ^ partFlags & 15, extraDx, extraDy, true);
      } else {
         // Bit 4 swaps axes. With base (x, y) the module moves to (x - offY - height, y + offX),
         // so the part is rotated about the frame origin.
         if(flipModule && (transform & 4) != 0) {
            dy = dy - this.getPartOffsetY(frameIdx, part) + this.getPartOffsetX(frameIdx, part);
            dx = dx - this.getPartOffsetX(frameIdx, part) - (this.getPartOffsetY(frameIdx, part) + this.getPartHeight(frameIdx, part));
         }

         // Bit 1 mirrors horizontally: with x 50, offset 3 and width 10, dx goes from 53 to 37,
         // which is 50 - 3 - 10. Under bit 4 the mirror applies to dy.
         if(flipModule && (transform & 1) != 0) {
            if((transform & 4) != 0) {
               dy -= 2 * this.getPartOffsetX(frameIdx, part) + this.getPartWidth(frameIdx, part);
            } else {
               dx -= 2 * this.getPartOffsetX(frameIdx, part) + this.getPartWidth(frameIdx, part);
            }
         }

         // Bit 2 mirrors vertically in the same way using the Y offset and height, and adds to dx
         // instead when bit 4 has swapped the axes.
         if(flipModule && (transform & 2) != 0) {
            if((transform & 4) != 0) {
               dx += 2 * this.getPartOffsetY(frameIdx, part) + this.getPartHeight(frameIdx, part);
            } else {
               dy -= 2 * this.getPartOffsetY(frameIdx, part) + this.getPartHeight(frameIdx, part);
            }
         }

         // As in drawFrameAt, only the part's low 4 flag bits are XORed into the transform.
         this.drawModule(g, targetId, dx, dy, transform ^ partFlags & 15);
      }

   }

   /**
    * Reads the palette header, colors and encoding, then decodes each module's pixels and builds
    * images for the palettes chosen by imageMask.
    */
   private int readPalettes(int offs, byte[] data, int paletteMask, int imageMask) {
      if((this.flags & 16777216) != 0) {
         if(offs >= data.length) {
            return offs;
         }

         // Type chooses the stored color format: -30584 uses 4 bytes per color, the other types 2.
         short type = (short)((data[offs++] & 255) + ((data[offs++] & 255) << 8));
         this.paletteCount = data[offs++] & 255;
         this.paletteSize = data[offs++] & 255;
         if(this.paletteSize == 0) {
            this.paletteSize = 256;
         }

         if(this.palettes == null) {
            this.palettes = new int[this.paletteCount][];
         }

         for(int p = 0; p < this.paletteCount; ++p) {
            // Palettes not selected by paletteMask are skipped by advancing past their bytes, so
            // later data still lines up.
            if((paletteMask & 1 << p) == 0) {
               offs += type != -30584?this.paletteSize * 2:this.paletteSize * 4;
            } else {
               this.palettes[p] = new int[this.paletteSize];
               int c;
               if(type == -30584) {
                  for(c = 0; c < this.paletteSize; ++c) {
                     // 32-bit color stored as is; any alpha byte other than 255 sets hasAlpha.
                     int argb = (data[offs++] & 255) + ((data[offs++] & 255) << 8) + ((data[offs++] & 255) << 16) + ((data[offs++] & 255) << 24);
                     if((argb & 0xFF000000) != 0xFF000000) {
                        this.hasAlpha = true;
                     }

                     this.palettes[p][c] = argb;
                  }
               } else if(type == 17476) {
                  for(c = 0; c < this.paletteSize; ++c) {
                     short color = (short)((data[offs++] & 255) + ((data[offs++] & 255) << 8));
                     if((color & 0xF000) != 0xF000) {
                        this.hasAlpha = true;
                     }

                     // Each 4-bit channel is doubled to 8 bits: 0xFA50 gives alpha 0xFF, red 0xAA,
                     // green 0x55, blue 0x00.
                     this.palettes[p][c] = (color & 0xF000) << 16 | (color & 0xF000) << 12 | (color & 3840) << 12 | (color & 3840) << 8 | (color & 240) << 8 | (color & 240) << 4 | (color & 15) << 4 | color & 15;
                  }
               } else if(type == 21781) {
                  for(c = 0; c < this.paletteSize; ++c) {
                     short color = (short)((data[offs++] & 255) + ((data[offs++] & 255) << 8));
                     int alpha = 0xFF000000;
                     if((color & 0x8000) != 0x8000) {
                        alpha = 0;
                        this.hasAlpha = true;
                     }

                     // Top bit is alpha, fully opaque or fully transparent; each 5-bit channel is
                     // shifted up 3 bits, so 31 becomes 0xF8.
                     this.palettes[p][c] = alpha | (color & 31744) << 9 | (color & 992) << 6 | (color & 31) << 3;
                  }
               } else if(type == 25861) {
                  for(c = 0; c < this.paletteSize; ++c) {
                     short color = (short)((data[offs++] & 255) + ((data[offs++] & 255) << 8));
                     int alpha = 0xFF000000;
                     if((color & 0xFFFF) == 63519) {
                        alpha = 0;
                        this.hasAlpha = true;
                     }

                     // Channels are 5, 6 and 5 bits shifted into place; only the exact value 63519
                     // becomes fully transparent.
                     this.palettes[p][c] = alpha | (color & 0xF800) << 8 | (color & 2016) << 5 | (color & 31) << 3;
                  }
               }
            }
         }

         this.encoding = (short)((data[offs++] & 255) + ((data[offs++] & 255) << 8));
         if(this.encoding == -22976 || this.encoding == -24281 || this.encoding == -23978) {
            this.hasAlpha = true;
         }

         if(this.encoding == 25840 || this.encoding == -22976) {
            // mask and shift that split a byte into palette index and run length
            int bits = this.paletteSize - 1;
            this.indexMask = 1;
            this.indexShift = 0;

            while(bits != 0) {
               bits >>= 1;
               this.indexMask <<= 1;
               ++this.indexShift;
            }

            --this.indexMask;
         }

         // Image rows are created only for palettes selected by imageMask and not yet built.
         if(this.moduleCount > 0) {
            if(this.images == null) {
               this.images = new Image[this.paletteCount][];
            }

            for(int pal = 0; pal < this.paletteCount; ++pal) {
               if((imageMask & 1 << pal) != 0 && this.images[pal] == null) {
                  this.images[pal] = new Image[this.moduleCount];
               }
            }

            // Every palette pass re-reads the same pixel blocks from here, decoding them again.
            int dataStart = offs;

            for(int pal = 0; pal < this.paletteCount; ++pal) {
               if((imageMask & 1 << pal) != 0) {
                  boolean recycle = false;
                  offs = dataStart;

                  for(int mod = 0; mod < this.moduleCount; ++mod) {
                     // Each module's block starts with its 16-bit byte size; jumping to blockStart
                     // + size keeps the next block aligned however many bytes the decoder read.
                     short size = (short)((data[offs++] & 255) + ((data[offs++] & 255) << 8));
                     int blockStart = offs;
                     int width = this.getModuleWidth(mod);
                     int height = this.getModuleHeight(mod);
                     byte[] pixels = null;
                     if(this.images[pal][mod] == null) {
                        if(pixels == null) {
                           pixels = this.decodeToTemp(data, offs, width, height);
                        }

                        // Modules are built without a transform; drawModule applies transforms at
                        // draw time.
                        this.images[pal][mod] = this.buildImage(pal, recycle, pixels, width, height, 0);
                        // After the first image built in this pass, the palette chunks already in
                        // pngBuffer are reused.
                        recycle = recycle || this.images[pal][mod] != null;
                     }

                     offs = blockStart + size;
                  }
               }
            }
         }
      }

      return offs;
   }

   public void ensureImages(int p, int all, int first, int last) {
      if(this.images == null) {
         this.images = new Image[this.paletteCount][];
      }

   }

   public void onFrameChanged() {
   }

   /**
    * Linear scan over (module, start) pairs; returns the module's start offset in polyPoints, or
    * -1 if the module has no packed values.
    */
   private int findPolyIndex(int idx) {
      if(this.polyIndex != null) {
         for(int iArc = 0; iArc < this.polyIndex.length; iArc += 2) {
            if(this.polyIndex[iArc] == idx) {
               return this.polyIndex[iArc + 1];
            }
         }

         return -1;
      } else {
         return -1;
      }
   }

   /**
    * Draws one module: shape kinds with their stored color, image modules through the current
    * palette's images. In measure mode it only records bounds.
    */
   public void drawModule(Graphics gfx, int idx, int dx, int dy, int transform) {
      if(this.currentFrame >= 0) {
         idx = this.animationFrames[this.currentFrame][idx];
      }

      // Shapes are painted only when a Graphics is given. With gfx null every kind, shapes
      // included, reaches the bounds branch. Kind 5 has no case here, so only the color is set.
      if(this.moduleKinds[idx] != 0 && gfx != null) {
         gfx.setColor(this.moduleColors[idx]);
         switch(this.moduleKinds[idx]) {
         case 1:
            gfx.drawRect(dx, dy, this.getModuleWidth(idx), this.getModuleHeight(idx));
            break;
         case 2:
            gfx.fillRect(dx, dy, this.getModuleWidth(idx), this.getModuleHeight(idx));
            break;
         case 3:
         case 4: {
            int polyPos = this.findPolyIndex(idx);
            if(polyPos == -1) {
               break;
            }

            // Arc values are passed unchanged as start and arc angles in degrees, as
            // Graphics.drawArc expects.
            short startAngle = this.polyPoints[polyPos + 0];
            short arcAngle = this.polyPoints[polyPos + 1];
            if(this.moduleKinds[idx] == 3) {
               gfx.drawArc(dx, dy, this.getModuleWidth(idx), this.getModuleHeight(idx), startAngle, arcAngle);
            } else {
               gfx.fillArc(dx, dy, this.getModuleWidth(idx), this.getModuleHeight(idx), startAngle, arcAngle);
            }
            break;
         }
         case 6:
         case 7: {
            int polyPos = this.findPolyIndex(idx);
            if(polyPos == -1) {
               break;
            }

            // Corners are offsets from (dx, dy), which is the triangle's first vertex.
            short x1 = this.polyPoints[polyPos + 0];
            short y1 = this.polyPoints[polyPos + 1];
            short x2 = this.polyPoints[polyPos + 2];
            short y2 = this.polyPoints[polyPos + 3];
            if(this.moduleKinds[idx] == 6) {
               gfx.drawLine(dx, dy, dx + x1, dy + y1);
               gfx.drawLine(dx + x1, dy + y1, dx + x2, dy + y2);
               gfx.drawLine(dx, dy, dx + x2, dy + y2);
            } else {
               gfx.fillTriangle(dx, dy, dx + x1, dy + y1, dx + x2, dy + y2);
            }
            break;
         }
         default:
            break;
         }

      } else {
         int width = this.getModuleWidth(idx);
         int height = this.getModuleHeight(idx);
         // Bounds grow by the untransformed module rectangle: a 10×4 module at (5, 7) moves right
         // to at least 15 and bottom to at least 11.
         if(measureMode == 1) {
            if(dx < boundsLeft) {
               boundsLeft = dx;
            }

            if(dy < boundsTop) {
               boundsTop = dy;
            }

            if(dx + width > boundsRight) {
               boundsRight = dx + width;
            }

            if(dy + height > boundsBottom) {
               boundsBottom = dy + height;
            }

         } else {
            // A missing image row or module is reported; drawing goes on to checkImage.
            if(this.images == null || this.paletteIndex >= this.images.length || this.images[this.paletteIndex] == null || idx >= this.images[this.paletteIndex].length) {
               BaseCanvas.report(false, "Not loaded module image: pal = " + this.paletteIndex + " module = " + idx);
            }

            // transform & 7 maps to a MIDP Sprite transform constant, and 0 draws the image unchanged.
            if(this.checkImage(this.images[this.paletteIndex][idx], dx, dy, width, height, flipModes[transform & 7], 0, 0)) {
               // With no transform the image is drawn directly. Otherwise a transformed copy is
               // drawn when Settings.debugMode is set, else drawRegion transforms it.
               if(flipModes[transform & 7] == 0) {
                  gfx.drawImage(this.images[this.paletteIndex][idx], dx, dy, 0);
               } else if(Settings.debugMode) {
                  gfx.drawImage(Image.createImage(this.images[this.paletteIndex][idx], 0, 0, width, height, flipModes[transform & 7]), dx, dy, 0);
               } else {
                  gfx.drawRegion(this.images[this.paletteIndex][idx], 0, 0, width, height, flipModes[transform & 7], dx, dy, 0);
               }
            }

         }
      }
   }

   // Allocates the PNG output buffer and fills the CRC-32 lookup table.
   private static void initCrcTable() {
      // pngBuffer is allocated here, so it exists before any image is built.
      pngBuffer = new byte[57344];

      // Standard table-driven CRC-32: each entry is its byte shifted through 8 reflected
      // polynomial steps.
      for(int n = 0; n < 256; ++n) {
         int c = n;

         for(int k = 8; k > 0; --k) {
            if((c & 1) == 1) {
               c = c >>> 1 ^ -306674912;
            } else {
               c >>>= 1;
            }
         }

         crcTable[n] = c;
      }

   }

   private static void addBytes(byte[] bytes) {
      // Copies the bytes at the cursor and advances it; nothing checks the space left.
      System.arraycopy(bytes, 0, pngBuffer, pngPos, bytes.length);
      pngPos += bytes.length;
   }

   private static void addInt(int value) {
      // PNG integers are big-endian, so the high byte goes first.
      pngBuffer[pngPos++] = (byte)(value >> 24 & 255);
      pngBuffer[pngPos++] = (byte)(value >> 16 & 255);
      pngBuffer[pngPos++] = (byte)(value >> 8 & 255);
      pngBuffer[pngPos++] = (byte)(value & 255);
   }

   /**
    * Writes a chunk's length and type; the caller writes exactly length data bytes and then calls
    * endChunk.
    */
   private void beginChunk(byte[] bytes, int length) {
      addInt(length);
      // chunkStart marks the type field, because the PNG chunk CRC covers type and data but not
      // the length.
      chunkStart = pngPos;
      addBytes(bytes);
   }

   private void endChunk() {
      // CRC covers everything from the type field to the cursor, which is type plus data.
      addInt(crc32(pngBuffer, chunkStart, pngPos - chunkStart, 0));
   }

   // Builds an 8-bit paletted PNG from decoded pixel indices, applying the given transform.
   private Image buildImage(int palIndex, boolean recycle, byte[] raw, int width, int height, int transform) {
      // Adler-32 starts from 1.
      long adler = 1L;
      if(width != 0 && height != 0) {
         int tmp;
         // Transforms with bit 4 transpose the image, so output width and height swap. raw keeps
         // its source layout, whose row stride is then height.
         if((transform & 4) != 0) {
            tmp = width;
            width = height;
            height = tmp;
         }

         // Each image is built from the start of pngBuffer, which overwrites the previous one.
         pngPos = 0;
         addBytes(pngSignature);
         beginChunk(pngIhdrType, 13);
         addInt(width);
         addInt(height);
         addBytes(ihdrTail);
         endChunk();
         // tmp now holds the palette entry count, which sets the PLTE and tRNS sizes.
         tmp = this.palettes[palIndex].length;
         // recycle reuses the PLTE and tRNS bytes still in pngBuffer from the previous image.
         // The signature and IHDR always take 33 bytes (8 + 12 + 13), so those chunks sit at the
         // same offset every time.
         if(!recycle) {
            // PLTE stores RGB only; alpha goes in the separate tRNS chunk.
            beginChunk(pngPlteType, tmp * 3);

            for(int entry = 0; entry < tmp; ++entry) {
               int color = this.palettes[palIndex][entry];
               pngBuffer[pngPos++] = (byte)((color & 0xFF0000) >>> 16);
               pngBuffer[pngPos++] = (byte)((color & 0xFF00) >>> 8);
               pngBuffer[pngPos++] = (byte)(color & 255);
            }

            endChunk();
            if(this.hasAlpha) {
               beginChunk(pngTrnsType, tmp);

               for(int entry = 0; entry < tmp; ++entry) {
                  pngBuffer[pngPos++] = (byte)((this.palettes[palIndex][entry] & 0xFF000000) >>> 24);
               }

               endChunk();
            }
         } else {
            // palette chunks are kept from the previous image
            pngPos += 12 + this.palettes[palIndex].length * 3;
            if(this.hasAlpha) {
               pngPos += 12 + this.palettes[palIndex].length;
            }
         }

         // Each row is one filter byte plus width index bytes: a 16×8 image gives 136.
         int dataLength = width * height + height;
         // The 11 extra bytes are the 3 header bytes, 4 bytes of length and complement, and the
         // 4-byte checksum.
         beginChunk(pngIdatType, dataLength + 11);
         System.arraycopy(zlibHeader, 0, pngBuffer, pngPos, 3);
         pngPos += 3;
         // Only the low 16 bits of dataLength are written, little-endian, then their ones'
         // complement.
         pngBuffer[pngPos++] = (byte)(dataLength & 255);
         pngBuffer[pngPos++] = (byte)((dataLength & 0xFF00) >> 8);
         pngBuffer[pngPos++] = (byte)(~dataLength & 255);
         pngBuffer[pngPos++] = (byte)((~dataLength & 0xFF00) >> 8);
         int dataStart = pngPos;
         int pixelCount = height * width;
         // Both size checks only report, and writing continues.
         if(pixelCount >= raw.length) {
            BaseCanvas.report("ERROR\t\t: BuildPNG8 data array too small look at, TMP_BUFFER_SIZE constant");
         }

         if(pngPos + pixelCount >= pngBuffer.length) {
            BaseCanvas.report("ERROR\t\t: BuildPNG8 pngBuffer array too small look at, PNG_BUFFER_SIZE constant");
         }

         int row;
         int src;
         // Each row starts with filter byte 0 (no filter). Case 1 reverses each row, case 2
         // reverses row order, and case 3 does both. Cases 4 to 7 read raw column-wise with stride
         // height, combining the axis swap with mirrors.
         switch(transform & 7) {
         case 0:
            for(row = 0; row < height; ++row) {
               pngBuffer[pngPos++] = 0;
               System.arraycopy(raw, row * width, pngBuffer, pngPos, width);
               pngPos += width;
            }
            break;
         case 1:
            for(row = 0; row < height; ++row) {
               src = (row + 1) * width;
               pngBuffer[pngPos++] = 0;

               for(int n = 0; n < width; ++n) {
                  pngBuffer[pngPos++] = raw[--src];
               }
            }
            break;
         case 2:
            for(row = 0; row < height; ++row) {
               pngBuffer[pngPos++] = 0;
               System.arraycopy(raw, (height - row - 1) * width, pngBuffer, pngPos, width);
               pngPos += width;
            }
            break;
         case 3:
            for(row = 0; row < height; ++row) {
               src = (height - row) * width;
               pngBuffer[pngPos++] = 0;

               for(int n = 0; n < width; ++n) {
                  pngBuffer[pngPos++] = raw[--src];
               }
            }
            break;
         case 4:
            for(row = 0; row < height; ++row) {
               pngBuffer[pngPos++] = 0;

               for(int n = 0; n < width; ++n) {
                  pngBuffer[pngPos++] = raw[(width - 1 - n) * height + row];
               }
            }
            break;
         case 5:
            for(row = 0; row < height; ++row) {
               pngBuffer[pngPos++] = 0;

               for(int n = 0; n < width; ++n) {
                  pngBuffer[pngPos++] = raw[(width - 1 - n) * height + (height - 1 - row)];
               }
            }
            break;
         case 6:
            for(row = 0; row < height; ++row) {
               pngBuffer[pngPos++] = 0;

               for(int n = 0; n < width; ++n) {
                  pngBuffer[pngPos++] = raw[n * height + row];
               }
            }
            break;
         case 7:
            for(row = 0; row < height; ++row) {
               pngBuffer[pngPos++] = 0;

               for(int n = 0; n < width; ++n) {
                  pngBuffer[pngPos++] = raw[n * height + (height - 1 - row)];
               }
            }
            break;
         default:
            break;
         }

         // Adler-32 runs over the filtered rows only, from dataStart for dataLength bytes.
         addInt((int)adler32(adler, pngBuffer, dataStart, dataLength));
         endChunk();
         addBytes(iendChunk);
         // The image is decoded from the first pngPos bytes, which end with the fixed IEND chunk.
         return Image.createImage(pngBuffer, 0, pngPos);
      } else {
         return null;
      }
   }

   /**
    * Reflected CRC-32: the running value is inverted before and after. endChunk passes 0, which
    * starts from all ones.
    */
   public static int crc32(byte[] buf, int start, int len, int crc) {
      crc = ~crc;

      while(len-- != 0) {
         crc = crcTable[(crc ^ buf[start++]) & 255] ^ crc >>> 8;
      }

      return ~crc;
   }

   /**
    * Adler-32: s1 sums the bytes and s2 sums the running s1. Both are reduced modulo 65521 after
    * each block of at most 5552 bytes and packed as s2 << 16 | s1.
    */
   private static long adler32(long adler, byte[] buf, int start, int len) {
      long s1 = adler & 0xFFFFL;
      long s2 = adler >> 16 & 0xFFFFL;
      int k;

      while(len > 0) {
         k = len >= 5552?5552:len;
         len -= k;

         while(k-- > 0) {
            s1 += buf[start++] & 255;
            s2 += s1;
         }

         s1 %= 65521L;
         s2 %= 65521L;
      }

      return s2 << 16 | s1;
   }

   /**
    * Returns the shared buffer itself, valid only until the next decode.
    */
   private byte[] decodeToTemp(byte[] data, int offs, int width, int height) {
      this.decodeRows(data, offs, width, height);
      return decodeBuffer;
   }

   // Decodes the module's pixel indices into decodeBuffer according to the sprite encoding.
   private void decodeRows(byte[] data, int offs, int width, int height) {
      int index = 0;
      int total = width * height;
      // decodeBuffer is allocated once and shared by all sprites. decodeToTemp returns it, so each
      // decode replaces the previous module's pixels.
      if(decodeBuffer == null) {
         decodeBuffer = new byte[57344];
      }

      if(width * height > decodeBuffer.length) {
         BaseCanvas.report(false, "ERROR: sizeX x sizeY > decodeBuffer.length (" + width + " x " + height + " = " + width * height + " > " + decodeBuffer.length + ") !!!");
      }

      // One byte per pixel run: the low bits are the index and the high bits plus one are the
      // repeat count. With mask 63, byte 197 writes index 5 four times.
      if(this.encoding == 25840) {
         while(index < total) {
            int value = data[offs++] & 255;
            byte pixel = (byte)(value & this.indexMask);
            int run = value >> this.indexShift;

            while(run-- >= 0) {
               decodeBuffer[index++] = pixel;
            }
         }
      } else if(this.encoding == 10225) {
         // A byte above 127 is a run of (byte - 128) copies of the next byte; a smaller byte is a
         // single index. Bytes 0x83 0x07 write index 7 three times.
         while(index < total) {
            int value = data[offs++] & 255;
            if(value > 127) {
               byte pixel = (byte)(data[offs++] & 255);
               value -= 128;

               while(value-- > 0) {
                  decodeBuffer[index++] = pixel;
               }
            } else {
               decodeBuffer[index++] = (byte)value;
            }
         }
      } else if(this.encoding == 22258) {
         // The reverse of the previous scheme: a byte above 127 is followed by (byte - 128)
         // literal indices, and a smaller byte repeats the next byte that many times.
         while(index < total) {
            int value = data[offs++] & 255;
            if(value > 127) {
               value -= 128;

               while(value-- > 0) {
                  decodeBuffer[index++] = (byte)(data[offs++] & 255);
               }
            } else {
               byte pixel = (byte)(data[offs++] & 255);

               while(value-- > 0) {
                  decodeBuffer[index++] = pixel;
               }
            }
         }
      } else if(this.encoding == 5632) {
         // Two 4-bit indices per byte, high nibble first; an odd pixel count still writes a full
         // pair.
         while(index < total) {
            byte packed = data[offs++];
            decodeBuffer[index++] = (byte)(packed >> 4 & 15);
            decodeBuffer[index++] = (byte)(packed & 15);
         }
      } else if(this.encoding == 1024) {
         // Four 2-bit indices per byte, highest bits first.
         while(index < total) {
            byte packed = data[offs++];
            decodeBuffer[index++] = (byte)(packed >> 6 & 3);
            decodeBuffer[index++] = (byte)(packed >> 4 & 3);
            decodeBuffer[index++] = (byte)(packed >> 2 & 3);
            decodeBuffer[index++] = (byte)(packed & 3);
         }
      } else if(this.encoding == 512) {
         // Eight 1-bit indices per byte, most significant bit first.
         while(index < total) {
            byte packed = data[offs++];
            decodeBuffer[index++] = (byte)(packed >> 7 & 1);
            decodeBuffer[index++] = (byte)(packed >> 6 & 1);
            decodeBuffer[index++] = (byte)(packed >> 5 & 1);
            decodeBuffer[index++] = (byte)(packed >> 4 & 1);
            decodeBuffer[index++] = (byte)(packed >> 3 & 1);
            decodeBuffer[index++] = (byte)(packed >> 2 & 1);
            decodeBuffer[index++] = (byte)(packed >> 1 & 1);
            decodeBuffer[index++] = (byte)(packed & 1);
         }
      } else if(this.encoding == 22018) {
         // One unsigned byte per pixel, copied directly.
         while(index < total) {
            decodeBuffer[index++] = (byte)(data[offs++] & 255);
         }
      } else if(this.encoding == -22976) {
         // Same run decoding as encoding 25840, followed by a record section whose length is found
         // by walking it until total pixels are counted.
         while(index < total) {
            int value = data[offs++] & 255;
            byte pixel = (byte)(value & this.indexMask);
            int run = value >> this.indexShift;

            while(run-- >= 0) {
               decodeBuffer[index++] = pixel;
            }
         }

         // scans the trailing records: 254, a count and a value cover count pixels, and any
         // other byte covers one
         int pos = 0;

         while(pos < total) {
            if((data[offs++] & 255) == 254) {
               int count = data[offs++] & 255;
               int value = data[offs++] & 255;

               while(count-- > 0) {
                  ++pos;
               }
            } else {
               ++pos;
            }
         }
      } else if(this.encoding == -24281) {
         // Same run decoding as encoding 10225, followed by the same record walk.
         while(index < total) {
            int value = data[offs++] & 255;
            if(value > 127) {
               byte pixel = (byte)(data[offs++] & 255);
               value -= 128;

               while(value-- > 0) {
                  decodeBuffer[index++] = pixel;
               }
            } else {
               decodeBuffer[index++] = (byte)value;
            }
         }

         // scans the trailing records: 254, a count and a value cover count pixels, and any
         // other byte covers one
         int pos = 0;

         while(pos < total) {
            if((data[offs++] & 255) == 254) {
               int count = data[offs++] & 255;
               int value = data[offs++] & 255;

               while(count-- > 0) {
                  ++pos;
               }
            } else {
               ++pos;
            }
         }
      } else if(this.encoding == -23978) {
         // Same run decoding as encoding 22258, followed by the same record walk.
         while(index < total) {
            int value = data[offs++] & 255;
            if(value > 127) {
               value -= 128;

               while(value-- > 0) {
                  decodeBuffer[index++] = (byte)(data[offs++] & 255);
               }
            } else {
               byte pixel = (byte)(data[offs++] & 255);

               while(value-- > 0) {
                  decodeBuffer[index++] = pixel;
               }
            }
         }

         // scans the trailing records: 254, a count and a value cover count pixels, and any
         // other byte covers one
         int pos = 0;

         while(pos < total) {
            if((data[offs++] & 255) == 254) {
               int count = data[offs++] & 255;
               int value = data[offs++] & 255;

               while(count-- > 0) {
                  ++pos;
               }
            } else {
               ++pos;
            }
         }
      } else {
         // Any other code is reported with its name where one is known, and nothing is written to
         // decodeBuffer.
         switch(this.encoding) {
         case 512:
            BaseCanvas.report("    -. ENCODE_FORMAT_I2");
            break;
         case 1024:
            BaseCanvas.report("    -. ENCODE_FORMAT_I4");
            break;
         case 5632:
            BaseCanvas.report("    -. ENCODE_FORMAT_I16");
            break;
         case 10225:
            BaseCanvas.report("    -. ENCODE_FORMAT_I127RLE");
            break;
         case 22018:
            BaseCanvas.report("    -. ENCODE_FORMAT_I256");
            break;
         case 22258:
            BaseCanvas.report("    -. ENCODE_FORMAT_I256RLE");
            break;
         case 25840:
            BaseCanvas.report("    -. ENCODE_FORMAT_I64RLE");
            break;
         default:
            break;
         }

         BaseCanvas.report(false, "ERROR : sprite encoding Not Enabled, look at your configuration. Encoding requested : " + this.encoding);
      }

   }

   public static int getLastTextWidth() {
      return lastTextWidth;
   }

   public static int getLastTextHeight() {
      return lastTextHeight;
   }

   /**
    * Reads the bucket count and then each bucket's int count and its (char, part) int pairs; the
    * sprite must already be loaded, since the metrics read frames 0 and 1.
    */
   public void loadFont(byte[] data) {
      int offs = 0;
      this.charBuckets = BaseCanvas.readInt(data, offs);
      offs += 4;
      this.charTable = new int[this.charBuckets][];

      for(int bucket = 0; bucket < this.charBuckets; ++bucket) {
         int vecSize = BaseCanvas.readInt(data, offs);
         offs += 4;
         this.charTable[bucket] = new int[vecSize];

         // vecSize counts ints, so each bucket holds vecSize / 2 pairs.
         for(int vecOffs = 0; vecOffs < vecSize / 2; ++vecOffs) {
            // Stored characters are uppercased, and the text methods uppercase before lookup, so
            // matching ignores case.
            char ch = Character.toUpperCase((char)BaseCanvas.readInt(data, offs));
            this.charTable[bucket][vecOffs * 2] = ch;
            offs += 4;
            this.charTable[bucket][vecOffs * 2 + 1] = BaseCanvas.readInt(data, offs);
            offs += 4;
         }
      }

      this.printFontMetrics();
   }

   /**
    * Characters hash to bucket code % charBuckets, and each bucket holds (char, part) pairs scanned
    * from the start. A character that is not found maps to glyph part 1.
    */
   private int lookupChar(int code) {
      // With 16 buckets, 'A' (65) lands in bucket 1; the first pair is checked directly before the
      // scan of the rest.
      int bucket = code % this.charBuckets;
      if(this.charTable[bucket][0] == code) {
         return this.charTable[bucket][1];
      } else {
         int vecOffset = 2;

         int vecSize;
         for(vecSize = this.charTable[bucket].length; vecOffset < vecSize && this.charTable[bucket][vecOffset] != code; vecOffset += 2) {
            ;
         }

         return vecOffset >= vecSize?1:this.charTable[bucket][vecOffset + 1];
      }
   }

   /**
    * Frame 0 holds font metrics as part offsets and sizes. fontHeight needs ascent and descent
    * first, and space width needs the char table already loaded.
    */
   private void printFontMetrics() {
      this.fontAscent = this.getPartOffsetY(0, 0);
      this.fontDescent = this.getPartOffsetY(0, 1);
      this.readLineSpacing();
      this.fontHeight = this.fontAscent + this.fontDescent;
      this.readLineHeight();
      this.readSpaceWidth();
      this.readCharSpacing();
      System.out.println("---------------------------------------------");
      System.out.println("_nFontAscent = " + this.fontAscent);
      System.out.println("_nFontDescent = " + this.fontDescent);
      System.out.println("_nFontHeight = " + this.fontHeight);
      System.out.println("_nLineSpacing = " + this.lineSpacing);
      System.out.println("_nLineHeight = " + this.lineHeight);
      System.out.println("_nSpaceWidth = " + this.spaceWidth);
      System.out.println("_nCharSpacing = " + this.charSpacing);
      System.out.println("---------------------------------------------");
   }

   public int getLineSpacing() {
      return this.lineSpacing;
   }

   private void readLineSpacing() {
      this.lineSpacing = this.getPartOffsetY(0, 2);
   }

   public int getFontHeight() {
      return this.fontHeight;
   }

   public int getSpaceWidth() {
      return this.spaceWidth;
   }

   private void readSpaceWidth() {
      // Width of the glyph for ' ' in frame 1; with no entry, lookupChar gives part 1.
      this.spaceWidth = this.getPartWidth(1, this.lookupChar(32));
   }

   public int getCharSpacing() {
      return this.charSpacing;
   }

   private void readCharSpacing() {
      // Glyph spacing is fixed at one pixel.
      this.charSpacing = 1;
   }

   private int getLineHeight() {
      return this.lineHeight;
   }

   private void readLineHeight() {
      // Height of metric part 0 plus the Y offset of metric part 1.
      this.lineHeight = this.getPartHeight(0, 0) + this.getPartOffsetY(0, 1);
   }

   // Fills wrapBuffer with the line count followed by (end index, width) pairs.
   private short[] wrapText(String text, int maxWidth, int align) {
      if(wrapBuffer == null) {
         wrapBuffer = new short[1024];
      }

      // breakPos is the last break point (a space or newline), and wordWidth is the width added
      // since then, which a wrap moves to the next line.
      int len = text.length();
      short lineWidth = 0;
      short wordWidth = 0;
      short line = 1;
      short breakPos = 0;
      boolean isBold = this.bold;
      boolean forceBreak = false;

      // Control codes: 1 skips the next char (palette switch, no width), 2 uses the next char as
      // the glyph's part index, and other codes below 32 except newline are ignored.
      for(int i = 0; i < len; ++i) {
         char c = Character.toUpperCase(text.charAt(i));
         boolean glyph = false;
         if(c < 32 && c != '\n') {
            if(c == 1) {
               i++;
               continue;
            }

            if(c != 2) {
               continue;
            }

            ++i;
            c = text.charAt(i);
            glyph = true;
         }

         int cWidth = 0;
         // Glyphs add their frame-1 part width plus spacing (one more when bold), spaces add
         // spaceWidth, and a newline adds nothing but forces a break.
         if(glyph || c != 10 && c != 32) {
            int m = glyph ? c : this.lookupChar(c);
            // A part index beyond frame 1's part count falls back to part 0.
            if(m > this.getFrameSlots(1)) {
               m = 0;
            }

            cWidth = this.getPartWidth(1, m) + this.getCharSpacing();
            if(isBold) {
               ++cWidth;
            }
         } else if(c == 32) {
            cWidth = this.getSpaceWidth();
         } else if(c == 10) {
            breakPos = (short)i;
            wordWidth = 0;
            forceBreak = true;
         }

         // When the line would overflow, it ends after breakPos and its width excludes the carried
         // word. A single word wider than the line is cut before the current character. Example
         // with maxWidth 20, glyphs 6, space 4: "AB CD" ends line one at index 3, width 16, and
         // resumes at C.
         if(lineWidth + cWidth > maxWidth || forceBreak) {
            if(wordWidth == lineWidth && !forceBreak) {
               breakPos = (short)(i - 1);
               wordWidth = 0;
            }

            wrapBuffer[line++] = (short)(breakPos + 1);
            wrapBuffer[line++] = (short)(lineWidth - wordWidth);
            lineWidth = 0;
            // Rewinding to breakPos makes the loop re-measure the carried characters on the new
            // line.
            i = breakPos;
            wordWidth = 0;
            forceBreak = false;
         } else if(c == 32) {
            breakPos = (short)i;
            lineWidth += cWidth;
            wordWidth = 0;
         } else {
            lineWidth += cWidth;
            wordWidth += cWidth;
         }
      }

      // A final line is added only if it has width, so text ending right after a break adds no
      // empty line.
      if(lineWidth != 0) {
         wrapBuffer[line++] = (short)len;
         wrapBuffer[line++] = lineWidth;
      }

      // line is 1 + 2 × count, so halving it gives the line count.
      wrapBuffer[0] = (short)(line / 2);
      return wrapBuffer;
   }

   /**
    * Joins the wrapped lines with "\n", skipping the extra newline when a line already ends with
    * one.
    */
   public String wrapString(String s, int nWidth) {
      String wrapped = "";
      short prevWhiteSpacePos = 0;
      short[] lines = this.wrapText(s, nWidth, 0);
      short lineCount = lines[0];

      for(int i = 0; i < lineCount; ++i) {
         wrapped = wrapped + s.substring(prevWhiteSpacePos, lines[(i << 1) + 1]);
         prevWhiteSpacePos = lines[(i << 1) + 1];
         if(i < lineCount - 1 && wrapped.charAt(wrapped.length() - 1) != 10) {
            wrapped = wrapped + "\n";
         }
      }

      return wrapped;
   }

   public void drawString(Graphics gfx, String s, int x, int y, int maxWidth, int alignment) {
      this.drawWrappedString(gfx, s, x, y, 0, maxWidth, -1, alignment);
   }

   /**
    * Wraps s to maxWidth, then draws lines firstLine up to lastLine one pitch apart, each aligned
    * on its own.
    */
   public void drawWrappedString(Graphics g, String s, int x, int y, int firstLine, int maxWidth, int maxLinesLimit, int alignment) {
      this.wrapText(s, maxWidth, 0);
      short[] lines = wrapBuffer;
      int lastLine = lines[0];
      // maxLinesLimit above 0 caps how many lines are drawn from firstLine.
      if(maxLinesLimit > 0 && lastLine - firstLine > maxLinesLimit) {
         lastLine = firstLine + maxLinesLimit;
      }

      // Line pitch is spacing plus height. BOTTOM lifts the block by all but one pitch, and
      // VCENTER by half of that.
      int linePitch = this.getLineSpacing() + this.getLineHeight();
      // With 3 lines and pitch 12, BOTTOM moves y up 24 and VCENTER up 12.
      if((alignment & Graphics.BOTTOM) != 0) {
         y -= linePitch * (lastLine - 1);
      } else if((alignment & Graphics.VCENTER) != 0) {
         y -= linePitch * (lastLine - 1) >> 1;
      }

      // Palette switches inside the text carry from line to line and are undone once the block is
      // drawn.
      this.savedPalette = this.paletteIndex;

      for(int line = 0; firstLine < lastLine; ++firstLine) {
         // A line starts where the one before ended; a leading newline carried from the break is
         // skipped.
         rangeStart = firstLine <= 0?0:lines[(firstLine - 1) * 2 + 1];
         rangeEnd = lines[firstLine * 2 + 1];
         if(rangeStart < s.length() && s.charAt(rangeStart) == 10) {
            ++rangeStart;
         }

         int dx = x;
         int dy = y + line * linePitch;
         // Left and top need no shift.
         if((alignment & (Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM)) != 0) {
            if((alignment & Graphics.RIGHT) != 0) {
               // Uses the stored pixel width of this line: lines[(firstLine + 1) * 2] is the width
               // for line firstLine.
               dx -= lines[(firstLine + 1) * 2];
            } else if((alignment & Graphics.HCENTER) != 0) {
               dx -= lines[(firstLine + 1) * 2] >> 1;
            }

            if((alignment & Graphics.BOTTOM) != 0) {
               dy -= this.getLineHeight();
            } else if((alignment & Graphics.VCENTER) != 0) {
               dy -= this.getLineHeight() >> 1;
            }
         }

         // Alignment 0 because positioning is done here; savePalette false keeps palette changes
         // alive across lines.
         this.drawStringFlag(g, s, dx, dy, 0, false);
         ++line;
      }

      rangeStart = -1;
      rangeEnd = -1;
      this.paletteIndex = this.savedPalette;
   }

   /**
    * Sums glyph widths over the active range into lastTextWidth (widest line) and lastTextHeight
    * (one line height plus one pitch per newline).
    */
   public void measureText(String s, char[] chars) {
      if(s != null || chars != null) {
         lastTextWidth = 0;
         lastTextHeight = this.getLineHeight();
         int curLineWidth = 0;
         boolean useString = s != null;
         int start = rangeStart < 0?0:rangeStart;
         int end = useString?(rangeEnd < 0?s.length():rangeEnd):(rangeEnd < 0?chars.length:rangeEnd);
         boolean isBold = this.bold;

         for(int i = start; i < end; ++i) {
            char c = Character.toUpperCase(useString?s.charAt(i):chars[i]);
            int m;
            // Codes above 32 are looked up as glyphs. Code 1 skips its argument, and code 2 uses
            // the next character unchanged as a part index.
            if(c > 32) {
               m = this.lookupChar(c);
            } else {
               if(c == 32) {
                  curLineWidth += this.getSpaceWidth();
                  continue;
               }

               if(c == 10) {
                  if(curLineWidth > lastTextWidth) {
                     lastTextWidth = curLineWidth;
                  }

                  curLineWidth = 0;
                  lastTextHeight += this.getLineSpacing() + this.getLineHeight();
                  continue;
               }

               if(c == 1) {
                  i++;
                  continue;
               }

               if(c != 2) {
                  continue;
               }

               ++i;
               m = useString?s.charAt(i):chars[i];
            }

            curLineWidth += this.getPartWidth(1, m) + this.getCharSpacing();
            if(isBold) {
               ++curLineWidth;
            }
         }

         if(curLineWidth > lastTextWidth) {
            lastTextWidth = curLineWidth;
         }

         // The spacing after the last glyph is removed, so "AB" with 5-pixel glyphs measures 11,
         // not 12.
         if(lastTextWidth > 0) {
            lastTextWidth -= this.getCharSpacing();
         }

      }
   }

   public void drawStringAt(Graphics gfx, String s, int nX, int nY, int nAlign) {
      this.drawStringFlag(gfx, s, nX, nY, nAlign, true);
   }

   private void drawStringFlag(Graphics gfx, String s, int nX, int nY, int nAlign, boolean savePalette) {
      this.drawString(gfx, s, null, nX, nY, nAlign, savePalette);
   }

   /**
    * Measures first so alignment can offset the origin, then draws glyphs left to right, handling
    * the same control codes as measureText.
    */
   private void drawString(Graphics gfx, String s, char[] chars, int nX, int nY, int nAlign, boolean savePalette) {
      if(s != null || chars != null) {
         boolean useString = s != null;
         this.measureText(s, chars);
         if((nAlign & (Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM)) != 0) {
            if((nAlign & Graphics.RIGHT) != 0) {
               nX -= lastTextWidth;
            } else if((nAlign & Graphics.HCENTER) != 0) {
               nX -= lastTextWidth >> 1;
            }

            if((nAlign & Graphics.BOTTOM) != 0) {
               nY -= lastTextHeight;
            } else if((nAlign & Graphics.VCENTER) != 0) {
               nY -= lastTextHeight >> 1;
            }
         }

         int xRef = nX;
         int yRef = nY;
         if(savePalette) {
            this.savedPalette = this.paletteIndex;
         }

         int start = rangeStart < 0?0:rangeStart;
         int end = useString?(rangeEnd < 0?s.length():rangeEnd):(rangeEnd < 0?chars.length:rangeEnd);

         for(int i = start; i < end; ++i) {
            char c = Character.toUpperCase(useString?s.charAt(i):chars[i]);
            int m;
            if(c > 32) {
               m = this.lookupChar(c);
            } else {
               if(c == 32) {
                  if(this.underlined) {
                     int uscoreChar = this.lookupChar(95);
                     // Under a space, the underscore glyph is centred in the space's width.
                     this.drawFrameDefault(gfx, 1, uscoreChar, xRef + (this.getSpaceWidth() - this.getPartWidth(1, uscoreChar) >> 1), yRef, 0);
                  }

                  xRef += this.getSpaceWidth();
                  continue;
               }

               if(c == 10) {
                  xRef = nX;
                  yRef += this.getLineSpacing() + this.getLineHeight();
                  continue;
               }

               if(c == 1) {
                  // palette switch; 255 restores the saved palette
                  ++i;
                  char palChar = useString?s.charAt(i):chars[i];
                  if(palChar < this.paletteCount) {
                     this.paletteIndex = palChar;
                  }

                  if(palChar == 255) {
                     this.paletteIndex = this.savedPalette;
                  }
                  continue;
               }

               if(c != 2) {
                  continue;
               }

               ++i;
               m = useString?s.charAt(i):chars[i];
            }

            this.drawFrameDefault(gfx, 1, m, xRef, yRef, 0);
            if(this.underlined) {
               int underscore = this.lookupChar(95);
               // Underscore is centred under the glyph: a 9-pixel glyph over a 5-pixel underscore
               // puts it 2 pixels right of xRef.
               this.drawFrameDefault(gfx, 1, underscore, xRef + (this.getPartWidth(1, m) - this.getPartWidth(1, underscore) >> 1), yRef, 0);
            }

            if(this.bold) {
               // Bold draws the glyph again one pixel right; the pixel stays in the advance,
               // matching measureText.
               ++xRef;
               this.drawFrameDefault(gfx, 1, m, xRef, yRef, 0);
            }

            xRef += this.getPartWidth(1, m);
            xRef += this.getCharSpacing();
         }
         if(savePalette) {
            this.paletteIndex = this.savedPalette;
         }
      }
   }

   /**
    * Only a null image is rejected and reported; drawModule then skips the draw.
    */
   private boolean checkImage(Object img, int x, int y, int width, int height, int transform, int srcX, int srcY) {
      if(img == null) {
         BaseCanvas.report("ERROR\t\t: CheckOperation img is null");
         return false;
      } else {
         return true;
      }
   }

   /**
    * Fills iSize entries from iStart, each a sign-extended byte when asByte is set, otherwise a
    * 16-bit little-endian value; returns the offset after the last read.
    */
   private int readShorts(byte[] data, int offs, short[] mem, int iStart, int iSize, boolean asByte, boolean asInt) {
      for(int i = 0; i < iSize; ++i) {
         mem[i + iStart] = (short)(asByte?data[offs++]:(data[offs++] & 255) + ((data[offs++] & 255) << 8));
      }

      return offs;
   }

   /**
    * Starts with no frame cursor and with plain, non-bold text.
    */
   public Sprite() {
      this.legacyMode = false;
      this.clipped = false;
      this.frameCursor = -1;
      this.underlined = false;
      this.bold = false;
   }

   static {
      // Fills the CRC table and allocates pngBuffer before any instance can build an image.
      initCrcTable();
   }
}
