/**
 * Holds state as public fields and does no work of its own. The constructor repeats the field
 * starting values, sets the input and output positions to zero, and allocates fixed-size tables.
 * These include six parallel tables of 258 entries for code lengths, limits, bases and
 * permutations.
 */
public class BlockDecoder {
    public int windowSize = 4096;
    public int blockSize = 16;
    public int maxMatchLength = 258;
    public int maxOffsetBits = 23;
    public int startIndex = 0;
    public int stepCount = 1;
    public int planeCount = 6;
    public int startRow = 50;
    public int bandCount = 4;
    public int inputSize;
    public byte[] input;
    public int inputPos;
    public int bitBuffer;
    public int bitPos;
    public int lastByte;
    public byte[] output;
    public int outputPos;
    public int tableIndex;
    public int bitCount;
    public int symbolCount;
    public byte currentByte;
    public int runLength;
    public boolean endOfStream;
    public int runCount;
    public int codeCount;
    public int blockLength;
    public int blockIndex;
    public int selectorIndex;
    public int zeroCount;
    public int fileOffset;
    public int[] frequencies;
    public int rleState;
    public int[] cumulative;
    public int[] sortedIndex;
    /**
     * Static and not allocated by the constructor, so it stays null unless assigned.
     */
    public static int[] crcTable;
    public int blockLimit;
    public boolean[] inUse;
    public boolean[] inUseGroup;
    public byte[] seqToUnseq;
    public byte[] mtfBuffer;
    public int[] groupLengths;
    public byte[] blockBuffer;
    public byte[] tempBuffer;
    public byte[][] codeLengths;
    public int[][] limitTables;
    public int[][] baseTables;
    public int[][] permTables;
    public int[] minCodes;
    public int blockBase;

    public BlockDecoder() {
        this.windowSize = 4096;
        this.blockSize = 16;
        this.maxMatchLength = 258;
        this.maxOffsetBits = 23;
        this.startIndex = 0;
        this.stepCount = 1;
        this.planeCount = 6;
        this.startRow = 50;
        this.bandCount = 4;
        // Must be set before the two buffers below, which take their length from it.
        this.inputSize = 18002;
        this.inputPos = 0;
        this.outputPos = 0;

        this.frequencies = new int[256];
        // One entry longer than the 256-entry frequency table.
        this.cumulative = new int[257];
        this.sortedIndex = new int[257];
        this.inUse = new boolean[256];
        this.inUseGroup = new boolean[16];
        this.seqToUnseq = new byte[256];
        this.mtfBuffer = new byte[4096];
        this.groupLengths = new int[16];
        this.blockBuffer = new byte[this.inputSize];
        this.tempBuffer = new byte[this.inputSize];

        // Table sizes are literals that only match planeCount and maxMatchLength; changing those
        // fields does not resize these arrays.
        this.codeLengths = new byte[6][258];
        this.limitTables = new int[6][258];
        this.baseTables = new int[6][258];
        this.permTables = new int[6][258];
        this.minCodes = new int[6];
    }
}
