/*
 * Reads a level from binary streams into static fields and tables that other code reads directly.
 * loadLevel reads the header values, then count-prefixed tables in a fixed order, with each column
 * stored as one or two bytes depending on the table. loadMap reads two tile layers byte by byte
 * from two streams in step. Exceptions are printed and stored in GameCanvas.errorMessage with a
 * leading digit that tells which method failed. releaseTables later nulls the rows of most tables
 * and of both tile layers.
 */
import java.io.DataInputStream;

public class Level {

    /**
     * Map size in tiles, set by loadMap.
     */
    public static int mapWidth, mapHeight;
    /**
     * Indexed [layer][row][column]; layer 0 comes from the map stream and layer 1 from the second
     * stream.
     */
    public static int[][][] tileLayers;

    public static byte startLayer;
    public static short startX, startY;
    public static byte exitLayer;
    public static short exitX;
    public static short exitY;
    /**
     * total is the sum of the four counts.
     */
    public static int countA, countB, countC, countD, total;
    public static short flagX;
    public static short flagY;
    public static short snake;
    /**
     * Each table has one row per entry, and loadLevel fixes its column count.
     */
    public static int[][] hidingTable, doorTable, chainTable, stairTable,
            boxTable, trapTable, dropTable, sceneryTable, coinTable, pageTable,
            enemyTable, triggerTable;

    /**
     * Nulls rows so the arrays can be garbage collected; sceneryTable, pageTable and triggerTable
     * keep their rows.
     */
    public static void releaseTables() {
        int i, j;
        clearTable(hidingTable);
        clearTable(doorTable);
        clearTable(chainTable);
        clearTable(stairTable);
        clearTable(boxTable);
        clearTable(trapTable);
        clearTable(dropTable);
        clearTable(coinTable);
        clearTable(enemyTable);
        // The layers and their rows are nulled, but tileLayers keeps its two slots, so loadMap
        // must run again before any tile is read.
        for (i = 0; i < tileLayers.length; i++) {
            for (j = 0; j < tileLayers[i].length; j++) {
                tileLayers[i][j] = null;
            }
            tileLayers[i] = null;
        }
    }

    /**
     * Keeps the outer array and its length and drops only the row references. A null table throws
     * here.
     */
    public static void clearTable(int[][] table) {
        int i;
        for (i = 0; i < table.length; i++) {
            table[i] = null;
        }
    }

    /**
     * The stream is positional: every field and table must be read in exactly this order and
     * width.
     */
    public static void loadLevel(DataInputStream dataInputStream) {
        try {
            startLayer = dataInputStream.readByte();
            startX = dataInputStream.readShort();
            startY = dataInputStream.readShort();
            System.out.println(startLayer + ":" + startX + ":" + startY);

            exitLayer = dataInputStream.readByte();
            exitX = dataInputStream.readShort();
            exitY = dataInputStream.readShort();

            // These are unsigned bytes, so each count is 0 to 255 and total is at most 1020.
            countA = dataInputStream.readUnsignedByte();
            countB = dataInputStream.readUnsignedByte();
            countC = dataInputStream.readUnsignedByte();
            countD = dataInputStream.readUnsignedByte();
            total = countA + countB + countC + countD;
            System.out.println(total);
            flagX = dataInputStream.readShort();
            flagY = dataInputStream.readShort();
            snake = dataInputStream.readShort();


            // A negative row count makes the array allocation throw, and the catch below records
            // it.
            hidingTable = new int[dataInputStream.readShort()][3];
            // Unscaled rows read column 0 as one byte and the rest as two, so a three-column row
            // uses 5 bytes and a five-column row uses 9.
            readTable(dataInputStream, hidingTable, false);

            doorTable = new int[dataInputStream.readShort()][3];
            readTable(dataInputStream, doorTable, false);
            boxTable = new int[dataInputStream.readShort()][3];
            readTable(dataInputStream, boxTable, false);

            trapTable = new int[dataInputStream.readShort()][3];
            readTable(dataInputStream, trapTable, false);

            dropTable = new int[dataInputStream.readShort()][3];
            readTable(dataInputStream, dropTable, false);

            chainTable = new int[dataInputStream.readShort()][5];
            readTable(dataInputStream, chainTable, false);

            stairTable = new int[dataInputStream.readShort()][5];
            readTable(dataInputStream, stairTable, false);

            sceneryTable = new int[dataInputStream.readShort()][4];
            // Scaled rows read the first and last columns as one byte each, so a four-column row
            // uses 1 + 2 + 2 + 1 = 6 bytes.
            readTable(dataInputStream, sceneryTable, true);


            // Enemy values are signed, unlike those of the other tables. Columns 1 and 2 are
            // shorts and the other seven columns are bytes, so each row uses 11 bytes.
            enemyTable = new int[dataInputStream.readShort()][9];
            for (int i = 0; i < enemyTable.length; i++) {
                for (int j = 0; j < enemyTable[i].length; j++) {
                    if (j == 0 || j == 3 || j == 4 || j == 5 || j == 6 || j == 7 || j == 8) {
                        enemyTable[i][j] = dataInputStream.readByte();
                    } else {
                        enemyTable[i][j] = dataInputStream.readShort();
                    }
                }
            }
            coinTable = new int[dataInputStream.readShort()][4];
            readTable(dataInputStream, coinTable, true);
            pageTable = new int[dataInputStream.readShort()][4];
            readTable(dataInputStream, pageTable, true);

            // Columns 0, 4, 5 and 6 are unsigned bytes and columns 1 to 3 are unsigned shorts, so
            // each row uses 10 bytes.
            triggerTable = new int[dataInputStream.readShort()][7];
            for (int i = 0; i < triggerTable.length; i++) {
                for (int j = 0; j < triggerTable[i].length; j++) {
                    if (j == 0 || j == 4 || j == 5 || j == 6) {
                        triggerTable[i][j] = dataInputStream.readUnsignedByte();
                    } else {
                        triggerTable[i][j] = dataInputStream.readUnsignedShort();
                    }
                }
            }

            printTable(doorTable);
        } catch (Exception e) {
            // Fields not yet reached keep the values they had before the call.
            e.printStackTrace();
            GameCanvas.errorMessage = "1 " + e.getMessage() + e.toString();
        }
    }

    /**
     * Errors are caught here, so loadLevel goes on to the next table from wherever the stream
     * stopped.
     */
    private static void readTable(DataInputStream dataInputStream, int[][] table, boolean scaled) {
        try {
            for (int i = 0; i < table.length; i++) {
                for (int j = 0; j < table[i].length; j++) {
                    if (scaled) {
                        // Scaled rows keep both end columns to one byte each.
                        if (j == 0 || j == table[i].length - 1) { //1 byte
                            table[i][j] = dataInputStream.readUnsignedByte();
                        } else { //2 bytes
                            table[i][j] = dataInputStream.readUnsignedShort();
                        }
                    } else {
                        if (j == 0) { //1 byte
                            table[i][j] = dataInputStream.readUnsignedByte();
                        } else { //2 bytes
                            table[i][j] = dataInputStream.readUnsignedShort();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            GameCanvas.errorMessage = "2 " + e.getMessage() + e.toString();
        }
    }

    /**
     * Both streams are read in step, one byte per tile each, row by row; a 20 by 10 map reads 200
     * bytes from each stream after their headers.
     */
    public static void loadMap(DataInputStream dataInputStream, DataInputStream image) {
        try {
            mapWidth = dataInputStream.readUnsignedShort();
            mapHeight = dataInputStream.readUnsignedShort();
            System.out.println("Map:" + mapWidth + ":" + mapHeight);
            tileLayers = new int[2][mapHeight][mapWidth];
            image.skip(4);
            for (int i = 0; i < mapHeight; i++) {
                for (int j = 0; j < mapWidth; j++) {
                    tileLayers[0][i][j] = dataInputStream.readUnsignedByte();
                    tileLayers[1][i][j] = image.readUnsignedByte();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            GameCanvas.errorMessage = "3 " + e.getMessage() + e.toString();
        }
    }

    /**
     * The column count comes from row 0, so all rows are taken to have the same width. An empty
     * table prints only the start and end markers.
     */
    static void printTable(int[][] table) {
        System.out.println("Element start:");
        for (int i = 0; i < table.length; i++) {
            for (int j = 0; j < table[0].length; j++) {
                System.out.print(table[i][j] + " ");
            }
            System.out.println(" EOL");
        }
        System.out.println("Element end.");
    }
}
