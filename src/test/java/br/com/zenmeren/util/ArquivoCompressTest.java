/*
 * Round-trips data through ArquivoCompress for zip, gzip, bzip2 with base64, RAR and 7z, using
 * test archives built here: zipBinarios for zip, seteZip for 7z, and rar for a hand-made RAR
 * holding one stored file. The unzipMultiplo, unrarMultiplo and decompress7Zip cases nest one
 * archive inside another. They expect only the entries that match the regex, keyed by their bare
 * file name.
 */
package br.com.zenmeren.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipFile;

import org.apache.commons.codec.binary.Base64;
import net.sf.sevenzipjbinding.IOutCreateArchive7z;
import net.sf.sevenzipjbinding.IOutCreateCallback;
import net.sf.sevenzipjbinding.IOutItem7z;
import net.sf.sevenzipjbinding.ISequentialInStream;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.impl.OutItemFactory;
import net.sf.sevenzipjbinding.util.ByteArrayStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ArquivoCompressTest {

	private static final byte[] XML = "<nota/>".getBytes(StandardCharsets.UTF_8);

	@TempDir
	File dir;

	@Test
	void zipBytesArquivosEPastas() throws Exception {
		assertArrayEquals(XML, ArquivoCompress.unzip(ArquivoCompress.zip(XML, 9, "a.xml")));

		File pasta = new File(dir, "pasta");
		Arquivo.salvarArquivo(new File(pasta, "sub/b.txt"), "b");
		Arquivo.salvarArquivo(new File(pasta, "c.txt"), "c");
		File destino = new File(dir, "destino");
		// zipDir keeps relative paths, so sub/b.txt is recreated under destino.
		ArquivoCompress.unzipFiles(ArquivoCompress.zipDir(pasta, 9), destino);
		assertEquals("b", Arquivo.getConteudos(new File(destino, "sub/b.txt"), "UTF-8", false));
		File zipPasta = new File(dir, "pasta.zip");
		Files.write(zipPasta.toPath(), ArquivoCompress.zipDir(pasta, 9));
		ArquivoCompress.unzipToDirectory(zipPasta, new File(dir, "extraido").getPath());
		assertEquals("b", Arquivo.getConteudos(new File(dir, "extraido/sub/b.txt"), "UTF-8", false));

		File zip = new File(dir, "c.zip");
		ArquivoCompress.zip(new File(pasta, "c.txt"), 9, zip);
		ArquivoCompress.unzip(zip, new File(dir, "c-unzip.txt"));
		assertEquals("c", Arquivo.getConteudos(new File(dir, "c-unzip.txt"), "UTF-8", false));

		// a folder named without the trailing separator
		File compactado = new File(dir, "compactado.zip");
		ArquivoCompress.compactar(compactado.getAbsolutePath(), pasta.getAbsolutePath());
		try (ZipFile zf = new ZipFile(compactado)) {
			// The result must hold exactly one entry, c.txt under the folder's name, with nothing
			// from sub.
			assertEquals(1, zf.size());
			assertTrue(zf.entries().nextElement().getName().endsWith("pasta/c.txt"));
		}
	}

	@Test
	void descompactarSobrePastaExistente() throws Exception {
		Map<String, byte[]> entradas = new LinkedHashMap<>();
		// An explicit directory entry with no bytes while destino/sub already exists, so
		// descompactar must accept a folder that is already there.
		entradas.put("sub/", new byte[0]);
		entradas.put("sub/a.txt", "a".getBytes());
		File zip = new File(dir, "pastas.zip");
		Files.write(zip.toPath(), ArquivoCompress.zipBinarios(entradas, 9));
		File destino = new File(dir, "destino");
		new File(destino, "sub").mkdirs();
		ArquivoCompress.descompactar(zip.getAbsolutePath(), destino.getAbsolutePath());
		assertEquals("a", Arquivo.getConteudos(new File(destino, "sub/a.txt"), "UTF-8", false));
	}

	@Test
	void unzipMultiploAninhado() throws Exception {
		Map<String, byte[]> interno = new LinkedHashMap<>();
		interno.put("nota.xml", XML);
		interno.put("leia.txt", "x".getBytes());
		Map<String, byte[]> externo = new LinkedHashMap<>();
		externo.put("interno.zip", ArquivoCompress.zipBinarios(interno, 9));
		externo.put("outro.txt", "y".getBytes());

		// The inner zip is opened as well; only nota.xml matches, and it is keyed by its name
		// inside interno.zip.
		Map<String, byte[]> map = ArquivoCompress.unzipMultiplo(ArquivoCompress.zipBinarios(externo, 9), ".*\\.xml");
		assertEquals(Collections.singleton("nota.xml"), map.keySet());
		assertArrayEquals(XML, map.get("nota.xml"));
	}

	@Test
	void gzipEBzip2Base64() throws Exception {
		assertEquals("<nota/>", ArquivoCompress.decompressGZip(ArquivoCompress.withGzip(XML)));
		// zipWithGzip takes an object, here a String, and unzipGzipToObject must return an equal
		// one.
		assertEquals("objeto", ArquivoCompress.unzipGzipToObject(ArquivoCompress.zipWithGzip("objeto")));

		ByteArrayOutputStream bz = new ByteArrayOutputStream();
		try (BZip2CompressorOutputStream out = new BZip2CompressorOutputStream(bz)) {
			// The text is written as UTF-16LE before bzip2, and decompressBZip2 must decode it
			// back from the base64 of the compressed bytes.
			out.write("<nota/>".getBytes(StandardCharsets.UTF_16LE));
		}
		assertEquals("<nota/>", ArquivoCompress.decompressBZip2(Base64.encodeBase64String(bz.toByteArray())));
		// Plain text that is not base64 of bzip2 data is expected back unchanged.
		assertEquals("<nota/>", ArquivoCompress.decompressBZip2("<nota/>"));
	}

	@Test
	void rarPorJavaUnrar() throws Exception {
		// A RAR stored as externo/interno.rar inside another RAR; the result is keyed nota.xml,
		// without the outer path.
		byte[] rar = rar("externo/interno.rar", rar("nota.xml", XML));
		Map<String, byte[]> map = ArquivoCompress.unrarMultiplo(rar, ".*\\.xml");
		assertEquals(Collections.singleton("nota.xml"), map.keySet());
		assertArrayEquals(XML, map.get("nota.xml"));
		assertTrue(ArquivoCompress.isRar(rar, ".*\\.xml"));
		// A zip must not be detected as RAR, and a null pattern is accepted.
		assertFalse(ArquivoCompress.isRar(ArquivoCompress.zip(XML, 9, "nota.xml"), null));
	}

	@Test
	void decompress7ZipDe7zRarEZip() throws Exception {
		Map<String, byte[]> externo = new LinkedHashMap<>();
		externo.put("dentro.7z", seteZip("nota.xml", XML));
		externo.put("outro.txt", "y".getBytes());
		// A 7z inside a zip: the matching entry is found inside the nested archive and keyed by
		// its own name.
		Map<String, byte[]> map = ArquivoCompress.decompress7Zip(ArquivoCompress.zipBinarios(externo, 9), ".*\\.xml", true);
		assertEquals(Collections.singleton("nota.xml"), map.keySet());
		assertArrayEquals(XML, map.get("nota.xml"));

		// The same method also reads the RAR built by rar.
		map = ArquivoCompress.decompress7Zip(rar("nota.xml", XML), ".*\\.xml", false);
		assertArrayEquals(XML, map.get("nota.xml"));
	}

	/** A 7z archive with one file, written by 7-Zip-JBinding. */
	public static byte[] seteZip(String nome, byte[] dados) throws Exception {
		// Loads the native 7-Zip library from the platform jar before any archive call.
		SevenZip.initSevenZipFromPlatformJAR();
		// Starts with a 65536-byte (1 << 16) buffer for the archive being written.
		ByteArrayStream saida = new ByteArrayStream(1 << 16);
		IOutCreateArchive7z arquivo = SevenZip.openOutArchive7z();
		// One item, so each callback that takes an index gets only 0 and can ignore i.
		arquivo.createArchive(saida, 1, new IOutCreateCallback<IOutItem7z>() {
			public void setTotal(long total) {
			}

			public void setCompleted(long completo) {
			}

			public void setOperationResult(boolean ok) {
			}

			public IOutItem7z getItemInformation(int i, OutItemFactory<IOutItem7z> fabrica) {
				IOutItem7z item = fabrica.createOutItem();
				item.setDataSize((long) dados.length);
				item.setPropertyPath(nome);
				item.setPropertyLastModificationTime(new Date());
				return item;
			}

			public ISequentialInStream getStream(int i) {
				return new ByteArrayStream(dados, true);
			}
		});
		arquivo.close();
		return saida.getBytes();
	}

	/** A RAR 1.5-4.x archive with one stored (method 0x30) file, as laid out in RAR's technote. */
	public static byte[] rar(String nome, byte[] dados) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Fixed leading bytes, then three blocks: one with a six-byte zero body, the file header
		// followed by the raw data, and a closing block with no body.
		out.writeBytes(new byte[] { 0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00 });
		bloco(out, 0x73, 0, new byte[6]);
		CRC32 crc = new CRC32();
		crc.update(dados);
		byte[] n = nome.getBytes(StandardCharsets.US_ASCII);
		// 25 fixed bytes (4+4+1+4+4+1+1+2+4 from the puts below) plus the name, so the whole array
		// is filled.
		ByteBuffer fh = ByteBuffer.allocate(25 + n.length).order(ByteOrder.LITTLE_ENDIAN);
		// Both sizes are dados.length because the data is stored as is, and the CRC is taken over
		// the raw data.
		fh.putInt(dados.length).putInt(dados.length).put((byte) 3).putInt((int) crc.getValue())
				.putInt((40 << 25) | (1 << 21) | (1 << 16)).put((byte) 20).put((byte) 0x30).putShort((short) n.length)
				.putInt(0x81A4 << 16).put(n);
		bloco(out, 0x74, 0x8000, fh.array());
		// The data follows its header directly; the header's sizes are the only thing that marks
		// where it ends.
		out.writeBytes(dados);
		bloco(out, 0x7B, 0x4000, new byte[0]);
		return out.toByteArray();
	}

	private static void bloco(ByteArrayOutputStream out, int tipo, int flags, byte[] corpo) {
		// Type, flags and size take 5 bytes and the body follows; the 2-byte CRC written first
		// brings the block to 7 + body length, the value stored in the size field. For nota.xml
		// the file header body is 25 + 8 = 33 bytes, so that block is 40.
		ByteBuffer h = ByteBuffer.allocate(5 + corpo.length).order(ByteOrder.LITTLE_ENDIAN);
		h.put((byte) tipo).putShort((short) flags).putShort((short) (7 + corpo.length)).put(corpo);
		CRC32 crc = new CRC32();
		crc.update(h.array());
		// Only the low 16 bits of the CRC32 over type, flags, size and body are written, low byte
		// first.
		out.write((int) crc.getValue() & 0xFF);
		out.write((int) (crc.getValue() >> 8) & 0xFF);
		out.writeBytes(h.array());
	}
}
