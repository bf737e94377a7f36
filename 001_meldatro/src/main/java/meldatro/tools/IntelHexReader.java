package meldatro.tools;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

import org.jdom.Element;

/**
 * Reads Intel hex files of the C2000 (16-bit words, word addresses, high byte first) into the
 * lines map: key = word address in decimal, value = the words of one record.
 */
public class IntelHexReader {

    /**
     * A block of words from an address on.
     */
    public static class MemData {
        public long address;
        public int[] data;

        MemData(long address, int[] data) {
            this.address = address;
            this.data = data;
        }

        /**
         * Words from an absolute address on; outside the block they read as erased (0xFFFF).
         */
        public int[] dataRange(long start, int length) {
            int[] out = new int[length];
            for (int i = 0; i < length; i++) {
                long idx = start + i - address;
                out[i] = (idx >= 0 && idx < data.length) ? data[(int) idx] : 0xFFFF;
            }
            return out;
        }
    }

    public Map<String, int[]> getLinesMap(URL url) throws IOException {
        return getLinesMap(CSUtils.getBytesFromFile(url));
    }

    public Map<String, int[]> getLinesMap(byte[] hexFile) throws IOException {
        return parse(new String(hexFile, "ISO-8859-1"));
    }

    public Map<String, int[]> getLinesMap(Element hexElement) throws IOException {
        return parse(hexElement.getText());
    }

    /**
     * The hex file as an element "hex" holding its text.
     */
    public Element toXML(File hexFile) throws IOException {
        String text = new String(CSUtils.getBytesFromFile(hexFile.toURI().toURL()), "ISO-8859-1");
        parse(text);
        return new Element("hex").setText(text);
    }

    private Map<String, int[]> parse(String text) throws IOException {
        Map<String, int[]> lines = new LinkedHashMap<String, int[]>();
        long base = 0;
        int lineNo = 0;
        for (String line : text.split("\r?\n|\r")) {
            lineNo++;
            line = line.trim();
            if (line.length() == 0)
                continue;
            int[] rec = decodeRecord(line, lineNo);
            int count = rec[0], offset = (rec[1] << 8) | rec[2], type = rec[3];
            if (type == 0x00) {
                int[] words = new int[(count + 1) / 2];
                for (int i = 0; i < count; i++)
                    words[i / 2] |= (i % 2 == 0) ? rec[4 + i] << 8 : rec[4 + i];
                if (count % 2 == 1)
                    words[words.length - 1] |= 0xFF;
                lines.put(Long.toString(base + offset), words);
            } else if (type == 0x01) {
                break;
            } else if (type == 0x02) {
                base = (long) ((rec[4] << 8) | rec[5]) << 4;
            } else if (type == 0x04) {
                base = (long) ((rec[4] << 8) | rec[5]) << 16;
            }
        }
        return lines;
    }

    /**
     * The bytes of a record, checked against its length and checksum.
     */
    private int[] decodeRecord(String line, int lineNo) throws IOException {
        try {
            if (line.charAt(0) != ':' || line.length() % 2 != 1)
                throw new IOException();
            int[] rec = new int[(line.length() - 1) / 2];
            int sum = 0;
            for (int i = 0; i < rec.length; i++) {
                rec[i] = Integer.parseInt(line.substring(1 + 2 * i, 3 + 2 * i), 16);
                sum += rec[i];
            }
            if (rec.length != rec[0] + 5 || (sum & 0xFF) != 0)
                throw new IOException();
            return rec;
        } catch (RuntimeException e) {
            throw new IOException("Invalid hex record in line " + lineNo);
        } catch (IOException e) {
            throw new IOException("Invalid hex record in line " + lineNo);
        }
    }

    /**
     * All lines as one block from the lowest address to the highest, gaps erased (0xFFFF).
     */
    public MemData getContiguousArray(Map<String, int[]> lines) {
        long lo = Long.MAX_VALUE, hi = -1;
        for (Map.Entry<String, int[]> e : lines.entrySet()) {
            long addr = Long.parseLong(e.getKey());
            lo = Math.min(lo, addr);
            hi = Math.max(hi, addr + e.getValue().length - 1);
        }
        if (hi < 0)
            return new MemData(0, new int[0]);
        int[] data = new int[(int) (hi - lo + 1)];
        java.util.Arrays.fill(data, 0xFFFF);
        for (Map.Entry<String, int[]> e : lines.entrySet())
            System.arraycopy(e.getValue(), 0, data, (int) (Long.parseLong(e.getKey()) - lo), e.getValue().length);
        return new MemData(lo, data);
    }

    /**
     * The 32-bit CRC of the program (words low byte first), as two words (low word first) placed
     * right after the highest programmed address, or after the CSM zone when that is where it
     * would fall.
     */
    public MemData createCRC(Map<String, int[]> lines, long csmLo, long csmHi) {
        MemData all = getContiguousArray(lines);
        CRC32 crc = new CRC32();
        for (int w : all.data) {
            crc.update(w & 0xFF);
            crc.update((w >> 8) & 0xFF);
        }
        long value = crc.getValue();
        long address = all.address + all.data.length;
        if (address + 1 >= csmLo && address <= csmHi)
            address = csmHi + 1;
        return new MemData(address, new int[] {(int) (value & 0xFFFF), (int) (value >>> 16)});
    }

    /**
     * The TI C28x boot table in words: key 0x08AA, eight reserved words, the entry point (high
     * word first), then per contiguous block its size, address (high word first) and data, and a
     * block of size 0 to end. The entry point is the lowest address.
     */
    public int[] getBoot240Array(byte[] hexFile) throws IOException {
        Map<String, int[]> lines = getLinesMap(hexFile);
        List<Integer> table = new ArrayList<Integer>();
        table.add(0x08AA);
        for (int i = 0; i < 8; i++)
            table.add(0);
        long entry = 0;
        TreeMap<Long, int[]> sorted = new TreeMap<Long, int[]>();
        for (Map.Entry<String, int[]> e : lines.entrySet())
            sorted.put(Long.parseLong(e.getKey()), e.getValue());
        if (!sorted.isEmpty())
            entry = sorted.firstKey();
        table.add((int) (entry >> 16));
        table.add((int) (entry & 0xFFFF));
        List<Integer> block = null;
        long blockStart = 0, next = -1;
        for (Map.Entry<Long, int[]> e : sorted.entrySet()) {
            if (e.getKey() != next) {
                addBlock(table, blockStart, block);
                block = new ArrayList<Integer>();
                blockStart = e.getKey();
            }
            for (int w : e.getValue())
                block.add(w);
            next = e.getKey() + e.getValue().length;
        }
        addBlock(table, blockStart, block);
        table.add(0);
        int[] out = new int[table.size()];
        for (int i = 0; i < out.length; i++)
            out[i] = table.get(i);
        return out;
    }

    private void addBlock(List<Integer> table, long address, List<Integer> block) {
        if (block == null)
            return;
        table.add(block.size());
        table.add((int) (address >> 16));
        table.add((int) (address & 0xFFFF));
        table.addAll(block);
    }

    /**
     * The boot table as bytes for the 8-bit SCI boot mode, each word low byte first.
     */
    public int[] getBoot280Array(byte[] hexFile) throws IOException {
        int[] words = getBoot240Array(hexFile);
        int[] out = new int[words.length * 2];
        for (int i = 0; i < words.length; i++) {
            out[2 * i] = words[i] & 0xFF;
            out[2 * i + 1] = (words[i] >> 8) & 0xFF;
        }
        return out;
    }
}
